/*
 * Reports a scrolled-to index as a new selection only when the list is non-empty, the suppress
 * flag is down and the index differs from the current selection. It plays a frequent-tick haptic
 * before calling onSelect. The State holders are read on every emit, so the latest selection,
 * haptics and callback are used.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedIndexCollector(
    private val items: List<SelectSingleOptionItem>,
    private val suppressScrollCallback: MutableState<Boolean>,
    private val currentSelectedIndex: State<Int>,
    private val currentHapticFeedback: State<HapticFeedback>,
    private val currentOnSelect: State<(Int) -> Unit>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val shouldNotify = items.isNotEmpty() && !readSuppressScrollCallback(suppressScrollCallback)
        if (!shouldNotify || value == readCurrentSelectedIndex(currentSelectedIndex)) return
        readCurrentHapticFeedback(currentHapticFeedback).performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
        readCurrentOnSelect(currentOnSelect).invoke(value)
    }
}
