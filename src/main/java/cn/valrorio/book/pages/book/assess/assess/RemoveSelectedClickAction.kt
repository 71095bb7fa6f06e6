/*
 * Removes one active filter chip and reloads the assess list for the remaining filters. The class
 * only captures page state and forwards the tapped index to onRemoveSelectedClick. That function
 * writes the reduced StockFilterParams back, saves them for the current book in the background,
 * resets the paging and loading flags, and then launches a list refresh and a statistics reload in
 * parallel.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.models.StockStatisticsData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Kept as a class so the chip row can receive one (Int) -> Unit callback while all the state
 * holders stay captured.
 */
private class RemoveSelectedClickAction(
    private val selectedList: List<AssessSelectedTagItem>,
    private val param: MutableState<StockFilterParams>,
    private val searchText: MutableState<String>,
    private val scope: CoroutineScope,
    private val smoothList: SmoothPagedListDataSource<Bill>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val pendingLoadMode: MutableState<LoadMode?>,
    private val refreshing: MutableState<Boolean>,
    private val billList: MutableState<List<Bill>>,
    private val currentBookId: MutableState<Long>,
    private val memberRole: MutableState<String>,
    private val canManagePermission: MutableState<Boolean>,
    private val createAssess: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val getcarPersonOptions: MutableState<List<PersonFilterRef>>,
    private val condition: MutableState<StockCondition?>,
    private val noMore: MutableState<Boolean>,
    private val statLoading: MutableState<Boolean>,
    private val statistics: MutableState<StockStatisticsData?>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        onRemoveSelectedClick(selectedList, param, searchText, scope, smoothList, loading, loadingMore, pendingLoadMode, refreshing, billList, currentBookId, memberRole, canManagePermission, createAssess, pageNum, getcarPersonOptions, condition, noMore, statLoading, statistics, index)
    }
}

private fun onRemoveSelectedClick(
    selectedList: List<AssessSelectedTagItem>,
    param: MutableState<StockFilterParams>,
    searchText: MutableState<String>,
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pendingLoadMode: MutableState<LoadMode?>,
    refreshing: MutableState<Boolean>,
    billList: MutableState<List<Bill>>,
    currentBookId: MutableState<Long>,
    memberRole: MutableState<String>,
    canManagePermission: MutableState<Boolean>,
    createAssess: MutableState<Boolean>,
    pageNum: MutableIntState,
    getcarPersonOptions: MutableState<List<PersonFilterRef>>,
    condition: MutableState<StockCondition?>,
    noMore: MutableState<Boolean>,
    statLoading: MutableState<Boolean>,
    statistics: MutableState<StockStatisticsData?>,
    index: Int
) {
    // An index outside the list, such as a stale tap after the chips changed, does nothing.
    val selected = selectedList.getOrNull(index) ?: return
    val updated = removeFilter(param.value, selected)
    param.value = updated
    // The search chip is tied to the text field, so removing it also empties the box; otherwise
    // the next search confirm would put the keyword back.
    if (selected.type == "搜索") {
        searchText.value = ""
    }
    // Saving runs as its own coroutine and reads the book id when it runs. Books with an id of 0
    // or less are not saved.
    scope.launch {
        val bookId = currentBookId.value
        if (bookId > 0L) {
            StockFilterMemory.saveParams(bookId, updated)
        }
    }
    // The paging source is reset while keeping the items already loaded. The flags below put the
    // page into a refreshing state before any load starts.
    smoothList.reset(keepLoadedItems = true)
    loading.value = true
    loadingMore.value = false
    // Dropping any queued load mode stops an earlier pending load-more from running against the
    // new filters.
    pendingLoadMode.value = null
    refreshing.value = true
    // The visible list is emptied so rows from the old filters are not shown during the refresh.
    billList.value = emptyList()
    // Both loads get `updated` directly, not param.value, so they use the new filters even if the
    // state read would lag. They are separate coroutines and do not wait for each other or for the
    // save.
    scope.launch { loadList(scope, currentBookId, memberRole, canManagePermission, createAssess, pageNum, updated, getcarPersonOptions, billList, condition, smoothList, loading, refreshing, loadingMore, noMore, LoadMode.REFRESH) }
    scope.launch { loadStatistics(scope, currentBookId, memberRole, canManagePermission, statLoading, statistics, updated) }
}
