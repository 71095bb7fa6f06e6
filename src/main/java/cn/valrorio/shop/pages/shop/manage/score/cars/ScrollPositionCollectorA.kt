/*
 * Stores each emitted scroll pair in ScoreCarsCache under one fixed cache key, passing the first
 * value and then the second.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import kotlinx.coroutines.flow.FlowCollector

private class ScrollPositionCollectorA(private val cacheKey: String) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        ScoreCarsCache.setScroll(cacheKey, value.first, value.second)
    }
}
