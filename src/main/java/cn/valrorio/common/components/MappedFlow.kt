/*
 * Wraps an Int flow so each collected value passes through MappedCollector, turning list positions
 * into logical picker indices.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedFlow(
    private val source: Flow<Int>,
    private val items: List<PickerItem>,
    private val shouldLoop: Boolean
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(MappedCollector(collector, items, shouldLoop))
    }
}
