/*
 * Turns removing one selected tag into an (Int) -> Unit callback. The caller supplies only an
 * index, and the instance binds the selected-tag list, scope, query and paging state needed by
 * onRemoveSelectedClick.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistorySelectedTagItem
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import kotlinx.coroutines.CoroutineScope

/**
 * selectedList is held as a plain List rather than through a MutableState. An existing instance
 * therefore keeps the list it was built with, even if the caller later assigns a different list.
 * Every other argument is a shared state holder or the scope.
 */
class RemoveSelectedClickAction(
    private val selectedList: List<HistorySelectedTagItem>,
    private val scope: CoroutineScope,
    private val param: MutableState<HistoryQueryParams>,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val condition: MutableState<HistoryCondition>,
    private val summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    private val billList: MutableState<List<Bill>>,
    private val lastPage: MutableState<Boolean>,
) : (Int) -> Unit {

    /**
     * The index is passed last and unchecked; whatever range check applies happens in
     * onRemoveSelectedClick.
     */
    override fun invoke(index: Int) {
        onRemoveSelectedClick(selectedList, scope, param, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage, index)
    }
}
