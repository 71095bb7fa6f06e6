/*
 * Maps raw list positions to logical picker indices before forwarding them, emitting 0 when items
 * is empty.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.FlowCollector
import kotlin.ranges.coerceIn

internal class MappedCollector(
    private val downstream: FlowCollector<Int>,
    private val items: List<PickerItem>,
    private val shouldLoop: Boolean
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Without looping the position is clamped first, e.g. 7 with five items becomes 4.
        downstream.emit(if (items.isEmpty()) 0 else pickerLogicalIndex(value.coerceIn(0, (if (shouldLoop) Int.MAX_VALUE else items.size) - 1), items.size, shouldLoop))
    }
}
