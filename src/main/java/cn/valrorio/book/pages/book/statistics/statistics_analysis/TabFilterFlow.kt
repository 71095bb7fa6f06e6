/*
 * Wraps a tab event flow so collectors receive only pairs whose first value is false.
 */
package cn.valrorio.book.pages.book.statistics.statistics_analysis

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 标签过滤流，处理标签事件流。
 */
internal class TabFilterFlow(
    private val source: Flow<Pair<Boolean, Int>>
) : Flow<Pair<Boolean, Int>> {
    /**
     * 收集标签事件，经过滤后交给下游收集器。
     */
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, Int>>) {
        // Each collect call collects the source anew.
        source.collect(TabFilterCollector(collector))
    }
}
