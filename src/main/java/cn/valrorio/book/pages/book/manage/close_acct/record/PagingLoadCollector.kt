/*
 * Receives pairs of (last visible index, total item count) from a scroll-position flow and asks
 * for the next page once the user nears the end. The stored paging, filter, loading and scroll
 * states are passed unchanged to loadData with reset = false. A request is started only while
 * isLoading is false and isMore is true, so repeated emissions during one scroll do not pass the
 * check while a load is flagged as running.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class PagingLoadCollector(
    private val dataList: SnapshotStateList<RecordItemState>,
    private val isMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pendingRefresh: MutableState<Boolean>,
    private val bookId: MutableLongState,
    private val pageIndex: MutableIntState,
    private val pageSize: Int,
    private val dateType: MutableState<String>,
    private val sdate: MutableState<String>,
    private val edate: MutableState<String>,
    private val keyword: MutableState<String>,
    private val requestGeneration: MutableIntState,
    private val listState: LazyListState,
) : FlowCollector<Pair<Int, Int>> {
    /**
     * An empty dataList or a zero total never starts a load from here. Example: with 20 items, a
     * last visible index of 18 or 19 meets the threshold (20 - 2 = 18), while 17 does not.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        val lastVisibleItemIndex = value.first
        val totalItemCount = value.second
        // 预加载：在只剩最后 2 项时就请求下一页。
        if (
            dataList.isNotEmpty() &&
            totalItemCount > 0 &&
            lastVisibleItemIndex >= totalItemCount - 2 &&
            isMore.value &&
            isLoading.value.not()
        ) {
            loadData(
                scope = scope,
                isLoading = isLoading,
                pendingRefresh = pendingRefresh,
                bookId = bookId,
                pageIndex = pageIndex,
                isMore = isMore,
                pageSize = pageSize,
                dateType = dateType,
                sdate = sdate,
                edate = edate,
                keyword = keyword,
                requestGeneration = requestGeneration,
                dataList = dataList,
                listState = listState,
                reset = false,
            )
        }
    }
}
