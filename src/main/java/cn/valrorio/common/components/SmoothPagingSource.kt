/*
 * Loads 1-based pages for Paging, taking each page from the data source's cache or else from
 * requestPage, and derives itemsBefore and itemsAfter from a resolved total so placeholders can
 * cover unloaded pages. Cache reads and the accept step run on the main dispatcher.
 */
package cn.valrorio.common.components

import androidx.paging.PagingSource
import androidx.paging.PagingState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SmoothPagingSource<T : Any>(
    private val dataSource: SmoothPagedListDataSource<T>,
    private val requestPage: suspend (Int) -> SmoothPagedListPage<T>?,
    private val onPageLoaded: (pageIndex: Int, page: SmoothPagedListPage<T>) -> Unit,
) : PagingSource<Int, T>() {

    override val jumpingSupported: Boolean
        get() = dataSource.useTotalPlaceholders

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
        val pageSize = dataSource.pageSize.coerceAtLeast(1)
        // A null key (the initial load) or a key below 1 both map to page 1.
        val pageIndex = (params.key ?: 1).coerceAtLeast(1)

        return try {
            val cachedPage = withContext(Dispatchers.Main.immediate) {
                dataSource.cachedPage(pageIndex)
            }
            // A null result from requestPage becomes a LoadResult.Error rather than an empty page.
            val page = cachedPage ?: requestPage(pageIndex)
                ?: return LoadResult.Error(IOException("分页 $pageIndex 加载失败"))
            val offset = (pageIndex - 1) * pageSize
            // Prefer the reported total; otherwise estimate it from what is known so far.
            val resolvedTotal = when {
                page.total > 0 -> page.total
                page.lastPage -> page.items.size + offset
                // Example with pageSize 20, page 3, no total, not last, totalPage 5: offset 40,
                // total 100, itemsBefore 40, itemsAfter 40.
                page.totalPage > 0 -> page.totalPage * pageSize
                else -> maxOf(page.items.size + offset, dataSource.totalCount())
            }
            val itemsBefore = offset.coerceAtMost(resolvedTotal)
            val itemsAfter = (resolvedTotal - itemsBefore - page.items.size).coerceAtLeast(0)
            // Cached pages skip acceptance and the callback, and only newly fetched pages are
            // offered to the data source.
            if (cachedPage == null) {
                withContext(Dispatchers.Main.immediate) {
                    if (dataSource.acceptPagingPage(pageIndex, page)) {
                        onPageLoaded(pageIndex, page)
                    }
                }
            }
            LoadResult.Page(
                data = page.items,
                prevKey = if (pageIndex > 1 && itemsBefore > 0) pageIndex - 1 else null,
                nextKey = if (!page.lastPage && itemsAfter > 0) pageIndex + 1 else null,
                itemsBefore = itemsBefore,
                itemsAfter = itemsAfter,
            )
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below does not turn cancellation into a
            // LoadResult.Error.
            throw e
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, T>): Int? {
        val anchorPosition = state.anchorPosition ?: return null
        // Maps the anchor item to its page, so anchor 45 with pageSize 20 gives page 3.
        return anchorPosition / dataSource.pageSize.coerceAtLeast(1) + 1
    }
}
