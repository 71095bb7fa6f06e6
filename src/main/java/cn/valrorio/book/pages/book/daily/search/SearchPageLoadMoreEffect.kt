/*
 * Acts as the body of a suspending effect keyed by a pair of ints. Each run reads shouldLoadMore
 * and, only when it is true, passes the paging, list and loading holders to
 * cashbookDailySearchSearchPageLoadMore.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

/**
 * The holders are shared with the page, so flags the forwarded function sets are visible to the
 * next run's gate.
 */
internal class SearchPageLoadMoreEffect(
    private val shouldLoadMore: State<Boolean>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val billList: MutableState<List<DailyItemData>>,
    private val noMoreInDate: MutableState<Boolean>,
) : suspend (Pair<Int, Int>) -> Unit {
    override suspend operator fun invoke(key: Pair<Int, Int>) {
        // The flag is read at run time, not construction time; when it is false, the run touches
        // no holder and returns at once.
        if (shouldLoadMore.value) {
            // Named arguments keep each holder bound to the right parameter even though several
            // share the same type.
            cashbookDailySearchSearchPageLoadMore(
                scope = scope,
                loading = loading,
                refreshing = refreshing,
                loadingMore = loadingMore,
                lastPage = lastPage,
                pageNum = pageNum,
                billList = billList,
                noMoreInDate = noMoreInDate,
            )
        }
    }
}
