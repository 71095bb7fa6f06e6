/*
 * Reacts to each emitted index by ticking haptically, when enabled, and reporting it through the
 * current onSelect callback, but only when it differs from the current selection.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import kotlinx.coroutines.flow.FlowCollector

internal class HapticSelectCollector(
    private val items: List<PickerItem>,
    private val suppressScrollCallback: MutableState<Boolean>,
    private val currentSelectedIndex: State<Int>,
    private val currentHapticFeedbackEnabled: State<Boolean>,
    private val currentHapticFeedback: State<HapticFeedback>,
    private val currentOnSelect: State<(Int) -> Unit>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Emissions are ignored when there are no items or while suppressScrollCallback is true.
        if (items.isEmpty() || suppressScrollCallback.value) return
        // The State holders are read at emit time, so the latest selection, settings and callback
        // apply.
        if (value != currentSelectedIndex.value) {
            if (currentHapticFeedbackEnabled.value) {
                currentHapticFeedback.value.performHapticFeedback(HapticFeedbackType.SegmentTick)
            }
            currentOnSelect.value(value)
        }
    }
}
