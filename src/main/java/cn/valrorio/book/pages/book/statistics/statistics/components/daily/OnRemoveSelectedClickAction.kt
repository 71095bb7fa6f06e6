/*
 * Turns a remove-tag click into an (Int) -> Unit callback. The caller supplies only the position;
 * this object adds the selected-tag list, scope, paging source and state holders it captured when
 * built, then passes all of them to onRemoveSelectedClick. The list is held by reference, so any
 * change made to it there shows up in the caller's own list.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.DailyItemData

import kotlinx.coroutines.CoroutineScope

internal class OnRemoveSelectedClickAction(
    private val selectedList: MutableList<DailySelectedTagItem>,
    private val scope: CoroutineScope,
    private val param: MutableState<DailyStatisticsParams?>,
    private val smoothList: SmoothPagedListDataSource<DailyItemData>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<DailyStatisticsCondition>,
    private val summaryData: MutableState<DailySummaryData?>,
    private val billList: MutableState<List<DailyItemData>>,
    private val lastPage: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The index is forwarded as received, with no bounds check here, and goes last, after
        // lastPage. The other arguments are positional, and several share the type
        // MutableState<Boolean>, so their order must match the callee's parameters exactly.
        onRemoveSelectedClick(selectedList, scope, param, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage, index)
    }
}
