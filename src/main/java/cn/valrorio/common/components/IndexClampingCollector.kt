/*
 * Passes each index downstream clamped to 0..lastIndex, or to 0 for an empty list; with three
 * items, 7 becomes 2.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.FlowCollector

internal class IndexClampingCollector(
    private val downstream: FlowCollector<Int>,
    private val items: List<SelectSingleOptionItem>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        downstream.emit(value.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    }
}
