/*
 * Sends each incoming index to the latest onSelect callback. It skips the call when items is
 * empty, when suppressScrollCallback is set, or when the index already equals the current
 * selection. Both State holders are read at each emit, so the newest values are used.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class MotorCooldownWheelScrollCollector(
    private val items: List<String>,
    private val suppressScrollCallback: MutableState<Boolean>,
    private val currentSelectedIndex: State<Int>,
    private val currentOnSelect: State<(Int) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (items.isNotEmpty() &&
            !suppressScrollCallback.value &&
            value != currentSelectedIndex.value
        ) {
            currentOnSelect.value.invoke(value)
        }
    }
}
