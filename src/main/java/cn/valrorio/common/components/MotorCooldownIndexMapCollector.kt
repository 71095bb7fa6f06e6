/*
 * Forwards each index it receives to the wrapped collector after clamping it into the items' index
 * range.
 */
package cn.valrorio.common.components

import kotlinx.coroutines.flow.FlowCollector

internal class MotorCooldownIndexMapCollector(
    private val collector: FlowCollector<Int>,
    private val items: List<String>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Clamp to a valid item index
        collector.emit(value.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    }
}
