/*
 * Clamps each emitted index into the valid items range before passing it downstream.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.FlowCollector

class MotorWheelColumnMapCollector(
    private val downstream: FlowCollector<Int>,
    private val items: List<String>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With three items, 5 becomes 2; with no items, every value becomes 0.
        val safeValue = value.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        downstream.emit(safeValue)
    }
}
