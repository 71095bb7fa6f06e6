package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// Passes a settled wheel index to the current select callback unless scroll callbacks are suppressed
// or the index is already selected.
private class WheelSelectCollector(
    private val items: List<String>,
    private val suppressScrollCallback: MutableState<Boolean>,
    private val currentSelectedIndex: State<Int>,
    private val currentOnSelect:  State<(Int) -> Unit>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An empty list has no valid index, and skipping the already selected index keeps a settle
        // on the current row from calling the callback again.
        if (items.isNotEmpty() && !suppressScrollCallback.value &&
            value != currentSelectedIndex.value
        ) {
            // The callback is read from state at emit time, so a callback replaced after
            // collection began is the one invoked.
            currentOnSelect.value.invoke(value)
        }
    }
}
