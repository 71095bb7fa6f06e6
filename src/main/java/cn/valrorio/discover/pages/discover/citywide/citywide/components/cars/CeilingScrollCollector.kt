/*
 * Turns each (first, second) pair into one position and fires a "citywide-ceiling" event, flagged
 * up or down, once it has moved more than 80 from the last reported position kept in lastYState.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import androidx.compose.runtime.MutableLongState
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.flow.FlowCollector

internal class CeilingScrollCollector(
    private val lastYState: MutableLongState,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // Combine the pair into one approximate scroll position and report moves of more than 80 in either direction.
        val y = value.first.toLong() * 120L + value.second.toLong()
        when {
            // lastYState changes only when an event fires, so small moves add up. For example,
            // with a last value of 0, the pair (1, 0) gives 120, so "up" is true and the last
            // value becomes 120.
            y - lastYState.longValue > 80L -> {
                lastYState.longValue = y
                EventUtil.fire("citywide-ceiling", mapOf("up" to true, "y" to y))
            }

            lastYState.longValue - y > 80L -> {
                lastYState.longValue = y
                EventUtil.fire("citywide-ceiling", mapOf("up" to false, "y" to y))
            }
        }
    }
}
