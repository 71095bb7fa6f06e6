/*
 * Turns indices emitted during scrolling into selection callbacks, dropping the ones that should
 * not reach the caller.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class MotorWheelColumnSelectCollector(
    private val items: List<String>,
    private val suppressScrollCallback: MutableState<Boolean>,
    private val currentSelectedIndex: State<Int>,
    private val currentOnSelect: State<(Int) -> Unit>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An index is reported only if items exist, scroll callbacks are not suppressed, and it
        // differs from the selection read at emit time.
        if (items.isNotEmpty() &&
            !suppressScrollCallback.value &&
            value != currentSelectedIndex.value
        ) {
            currentOnSelect.value(value)
        }
    }
}
