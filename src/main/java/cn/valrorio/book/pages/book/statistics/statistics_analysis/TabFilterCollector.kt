package cn.valrorio.book.pages.book.statistics.statistics_analysis

import kotlinx.coroutines.flow.FlowCollector

/**
 * 标签过滤收集器，仅传递首个值为 false 的事件。
 * @param collector 下游收集器。
 */
internal class TabFilterCollector(
    private val collector: FlowCollector<Pair<Boolean, Int>>
) : FlowCollector<Pair<Boolean, Int>> {
    /**
     * 收集标签事件，首个值为 false 时传递给下游收集器。
     */
    override suspend fun emit(value: Pair<Boolean, Int>) {
        // Only pairs whose first value is false pass downstream; events with true are dropped and
        // never reach the collector.
        if (!value.first) collector.emit(value)
    }
}
