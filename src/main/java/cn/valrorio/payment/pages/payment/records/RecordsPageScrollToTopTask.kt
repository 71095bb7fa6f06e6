/*
 * Scrolls the list back to the first item with animation, then stores index 0 and offset 0 in the
 * page cache.
 */
package cn.valrorio.payment.pages.payment.records

import androidx.compose.foundation.lazy.LazyListState

/**
 * 列表异步回到顶部时同步刷新缓存滚动位置。
 */
internal class RecordsPageScrollToTopTask internal constructor(
    private val listState: LazyListState,
    private val cacheKey: String,
) {
    suspend fun invoke() {
        listState.animateScrollToItem(0)
        // Runs only after the animated scroll finishes; if the coroutine is cancelled mid-scroll,
        // the cache is not updated.
        PaymentRecordsPageCache.updateScroll(
            key = cacheKey,
            firstVisibleItemIndex = 0,
            firstVisibleItemScrollOffset = 0,
        )
    }
}
