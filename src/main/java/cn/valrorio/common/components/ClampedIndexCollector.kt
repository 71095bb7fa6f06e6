/*
 * Clamps each emitted index into the item range before passing it downstream.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.FlowCollector

class ClampedIndexCollector(
    private val downstream: FlowCollector<Int>,
    private val items: List<SelectBothOptionItem>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 3 items, 5 becomes 2 and -1 becomes 0; with no items, every value becomes 0.
        downstream.emit(value.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    }
}
