/*
 * Writes each emitted scroll offset into the shared scroll cache under one fixed key, so the
 * latest value overwrites earlier ones.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollCacheCollector(
    private val scrollCacheKey: String
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        ScorePageScrollCache.set(scrollCacheKey, value)
    }
}
