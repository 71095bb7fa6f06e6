/*
 * Wraps an upstream index flow so that each collector gets values clamped against the same item
 * list.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClampedIndexFlow(
    private val upstream: Flow<Int>,
    private val items: List<SelectBothOptionItem>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collection builds its own ClampedIndexCollector around the caller's collector.
        upstream.collect(
            ClampedIndexCollector(
                downstream = collector,
                items = items
            )
        )
    }
}
