/*
 * Wraps an upstream Int flow so each collection runs through IndexClampingCollector, delivering
 * every index clamped to the bounds of items.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IndexClampingFlow(
    private val upstream: Flow<Int>,
    private val items: List<SelectSingleOptionItem>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(IndexClampingCollector(collector, items))
    }
}
