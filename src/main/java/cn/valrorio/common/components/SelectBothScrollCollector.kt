/*
 * Turns scroll index emissions into selection callbacks, each preceded by a haptic tick. The State
 * fields are read at emit time, so the latest selection, feedback object and callback are used.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.flow.FlowCollector

// Reports a scrolled-to index as a selection, unless callbacks are suppressed or it is already selected
internal class SelectBothScrollCollector(
    private val items: List<SelectBothOptionItem>,
    private val suppressScrollCallback: MutableState<Boolean>,
    private val currentSelectedIndex: State<Int>,
    private val currentHapticFeedback: State<HapticFeedback>,
    private val currentOnSelect: State<(Int) -> Unit>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // While suppressScrollCallback is true, every emission is dropped. Comparing with the
        // current selection stops repeated emissions of the selected index from firing onSelect
        // again.
        if (items.isNotEmpty() && !suppressScrollCallback.value && value != currentSelectedIndex.value) {
            currentHapticFeedback.value.performHapticFeedback(HapticFeedbackType.SegmentTick)
            currentOnSelect.value.invoke(value)
        }
    }
}
