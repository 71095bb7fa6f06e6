/*
 * Writes each emitted pair into PaymentRecordsPageCache under cacheKey. The first value is the
 * first visible item index and the second is its scroll offset.
 */
package cn.valrorio.payment.pages.payment.records

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集列表滚动位置并写入页面缓存。
 */
internal class RecordsPageScrollCollector<T> internal constructor(
    private val cacheKey: String,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        PaymentRecordsPageCache.updateScroll(
            key = cacheKey,
            firstVisibleItemIndex = value.first,
            firstVisibleItemScrollOffset = value.second,
        )
    }
}
