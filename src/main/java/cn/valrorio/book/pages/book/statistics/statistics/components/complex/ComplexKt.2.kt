package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Removes the selected tag at index, clears the matching filter group in the params and reloads
 * the first page in dialog mode.
 */
private fun CashbookStatisticsComplexPanelOnRemoveSelectedClick(
    scope: CoroutineScope,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    param: MutableState<ComplexQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    index: Int
) {
    // An index outside the current tag list returns here, so neither the params nor the list are
    // touched and no reload starts.
    val item = selectedList.value.getOrNull(index) ?: return
    // Clears the filter group that the removed tag stands for
    CashbookStatisticsComplexPanelEditParams(param, selectedList) { updated ->
        when (item.type) {
            "\u51fa\u5165\u5e93\u7533\u8bf7" -> updated.churus = emptyList()
            "\u603b\u89c8\u5173\u8054\u8d26\u672c" -> updated.links = emptyList()
            "\u7b5b\u9009" -> updated.filters = emptyList()
            "\u4ed8\u6b3e\u4eba" -> updated.payPersons = emptyList()
            "\u5408\u8f66\u4eba" -> updated.hechePersons = emptyList()
            "\u6536\u6b3e\u4eba" -> updated.payeePersons = emptyList()
            "\u6536\u8f66\u4eba" -> updated.getcarPersons = emptyList()
            "\u9500\u552e\u4eba" -> updated.salePersons = emptyList()
            "\u5ba2\u6237\u6765\u6e90" -> updated.customerSources = emptyList()
            "\u5f00\u7968\u8fc7\u6237" -> updated.kaipiaos = emptyList()
            "\u6536\u652f\u8d26\u6237" -> updated.payAccounts = emptyList()
            "\u6536\u652f\u9879\u76ee" -> updated.items = emptyList()
            "\u6536\u8f66\u6e20\u9053" -> updated.getcarChannels = emptyList()
            "\u68c0\u6d4b\u62a5\u544a" -> updated.reports = emptyList()
            "\u8f66\u5e93\u4f4d\u7f6e" -> updated.carports = emptyList()
            "\u8f66\u8f86\u54c1\u724c" -> updated.brandInfo = BrandFilterInfo()
            "\u8f66\u8f86\u6807\u7b7e" -> updated.carLabels = emptyList()
            "\u9500\u552e\u65b9\u5f0f" -> {
                // The sale-type tag covers two fields, so both the type and the loan list are
                // cleared together.
                updated.saletype = ""
                updated.loan = emptyList()
            }
        }
        // Any removal starts again from page 1; keeping a later page index would fetch a page past
        // the shrunken result set. A type matching no branch still resets the page and reloads.
        updated.pageIndex = 1
    }
    // The load is launched only after the edit, so it reads the updated params.
    scope.launch {
        CashbookStatisticsComplexPanelLoadFirstPage(
            smoothList = smoothList,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            param = param,
            selectedList = selectedList,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            mode = LoadMode.DIALOG
        )
    }
}

/**
 * Drops every filter group at once and reloads the first page in dialog mode.
 */
private fun CashbookStatisticsComplexPanelOnClearSelectedClick(
    scope: CoroutineScope,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    // These are the same fields the single-tag removal clears, so a new filter group has to be
    // added in both places.
    CashbookStatisticsComplexPanelEditParams(param, selectedList) { updated ->
        updated.brandInfo = BrandFilterInfo()
        updated.saletype = ""
        updated.loan = emptyList()
        updated.kaipiaos = emptyList()
        updated.churus = emptyList()
        updated.getcarPersons = emptyList()
        updated.salePersons = emptyList()
        updated.items = emptyList()
        updated.hechePersons = emptyList()
        updated.carports = emptyList()
        updated.payeePersons = emptyList()
        updated.payPersons = emptyList()
        updated.filters = emptyList()
        updated.getcarChannels = emptyList()
        updated.carLabels = emptyList()
        updated.customerSources = emptyList()
        updated.payAccounts = emptyList()
        updated.links = emptyList()
        updated.reports = emptyList()
        updated.pageIndex = 1
    }
    scope.launch {
        CashbookStatisticsComplexPanelLoadFirstPage(
            smoothList = smoothList,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            param = param,
            selectedList = selectedList,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            mode = LoadMode.DIALOG
        )
    }
}

private fun DisposableEffectScope.CashbookStatisticsComplexPanelShowEventEffect(
    scope: CoroutineScope,
    visible: State<Boolean>,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    pageInitializedId: Long,
    listState: LazyListState,
    hasEverShown: MutableState<Boolean>,
    showIconEnd: MutableState<Boolean>,
    restored: MutableState<Boolean>
): DisposableEffectResult {
    // Reloads the first page when the panel is shown while it is visible
    val showEventSubscriptionId = EventUtil.on("statistics-complex-show") {
        // Show events that arrive while the panel is hidden are ignored, so a hidden panel never
        // starts a load.
        if (!visible.value) {
            return@on
        }
        scope.launch {
            CashbookStatisticsComplexPanelLoadFirstPage(
                smoothList = smoothList,
                loading = loading,
                loadingMore = loadingMore,
                refreshing = refreshing,
                pageNum = pageNum,
                param = param,
                selectedList = selectedList,
                condition = condition,
                summaryData = summaryData,
                billList = billList,
                lastPage = lastPage,
                mode = LoadMode.DIALOG
            )
        }
    }
    // Unsubscribing on dispose stops the handler from writing into these states after the effect
    // leaves composition; each effect run adds its own subscription.
    return onDispose {
        EventUtil.off(showEventSubscriptionId)
    }
}

/**
 * This reload uses FULL mode, while tag edits and the show event use DIALOG mode.
 */
private fun CashbookStatisticsComplexPanelReloadFirstPage(
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    scope.launch {
        CashbookStatisticsComplexPanelLoadFirstPage(
            smoothList = smoothList,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            param = param,
            selectedList = selectedList,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            mode = LoadMode.FULL
        )
    }
}
