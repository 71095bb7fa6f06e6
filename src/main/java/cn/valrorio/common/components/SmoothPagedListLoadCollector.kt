/*
 * Loads pages strictly in order, asking for the page after the contiguous loaded run once the last
 * visible index nears its end. The page is then passed to the callback after a frame. Both
 * callbacks are read from State at the moment of use, so a newer lambda placed in the State is the
 * one that runs.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

private class SmoothPagedListLoadCollector<T : Any>(
    private val dataSource: SmoothPagedListDataSource<T>,
    private val prefetchDistance: Int,
    private val latestRequestPage: State<suspend (Int) -> SmoothPagedListPage<T>?>,
    private val latestOnPageLoaded: State<(Int, SmoothPagedListPage<T>) -> Unit>
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        val firstVisible = value.second
        val lastVisible = value.third
        // Does nothing while a load is in flight, after the last page, before the first page is
        // ready, or when lastVisible is 0 or less.
        if (!dataSource.firstPageReady || dataSource.lastPage || dataSource.loading || lastVisible <= 0) return
        // E.g. 30 loaded items with distance 10 gives 19; nothing loads while the last visible
        // item sits above that.
        val loadedCount = minOf(dataSource.highestContiguousLoadedPage() * dataSource.pageSize, dataSource.totalCount())
        val ensurePrefetchStartIndex = (loadedCount - prefetchDistance - 1).coerceAtLeast(0)
        if (lastVisible < ensurePrefetchStartIndex) return
        val nextPage = dataSource.highestContiguousLoadedPage() + 1
        // With no contiguous page, nextPage would be 1, and this collector never requests page 1.
        if (nextPage <= 1) return
        // A null page from loadPage skips the callback.
        dataSource.loadPage(nextPage, latestRequestPage.value)?.let { pageData ->
            // Wait for the next frame before handing the page over
            withFrameNanos { }
            // Also gives other coroutines a turn before the callback runs.
            yield()
            latestOnPageLoaded.value.invoke(nextPage, pageData)
        }
    }
}
