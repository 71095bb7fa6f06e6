/*
 * A flow that, on each collect, passes the source flow's values through
 * MotorCooldownIndexMapCollector so every emitted index is clamped.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MotorCooldownIndexMapFlow(
    private val flow: Flow<Int>,
    private val items: List<String>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(MotorCooldownIndexMapCollector(collector, items))
    }
}
