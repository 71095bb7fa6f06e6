/*
 * Runs once for each emitted pair of ints and starts a page load only when
 * cashbookDailyBillsPageLambda61 returns true for the shouldLoadMore state. The load receives the
 * scope and the loading, refreshing, paging and list holders, so it can update them directly.
 */
package cn.valrorio.book.pages.book.daily.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.DailyItemData
import kotlinx.coroutines.CoroutineScope

class LoadMoreEffect(
    private val shouldLoadMore: State<Boolean>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val lastPage: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val billList: MutableState<List<DailyItemData>>,
) : suspend (Pair<Int, Int>) -> Unit {
    override suspend fun invoke(p1: Pair<Int, Int>) {
        // takeIf gives null on false, so the ?.let block and the load are skipped for that
        // emission.
        Unit
            .takeIf { cashbookDailyBillsPageLambda61(shouldLoadMore) }
            ?.let {
                cashbookDailyBillsPageLoadMore(
                    scope,
                    loading,
                    refreshing,
                    loadingMore,
                    lastPage,
                    pageNum,
                    billList,
                )
            }
    }
}
