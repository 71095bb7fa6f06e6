/*
 * Collects (first, second) scroll-position pairs and forwards them to the callback held in the
 * State.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// 滚动位置收集器
internal class PageSalesScrollCollector(
    private val latestOnScrollPositionChange: State<(Int, Int) -> Unit>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // Reading value on each emission uses whichever lambda the State holds at that moment.
        latestOnScrollPositionChange.value.invoke(value.first, value.second)
    }
}
