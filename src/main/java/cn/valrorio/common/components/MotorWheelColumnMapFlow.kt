/*
 * Wraps an upstream flow of indices so that every collector receives indices clamped to the items
 * range.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MotorWheelColumnMapFlow(
    private val upstream: Flow<Int>,
    private val items: List<String>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call wraps the caller's collector in a new clamping collector.
        upstream.collect(
            MotorWheelColumnMapCollector(
                downstream = collector,
                items = items
            )
        )
    }
}
