package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldSelectedTagItem
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CashbookStatisticsSoldPanel_openPriceKeyboard(
    customKeyboard: KeyboardCustomController?,
    queryParams: MutableState<SoldStatQueryParams>,
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    isMin: Boolean
) {
    val tipPrefix = keyboardTipPrefix(queryParams.value)
    val tip = tipPrefix + if (isMin) "最小值" else "最大值"
    // The current bound pre-fills the input, so reopening shows the value already applied.
    val defaultValue = if (isMin) queryParams.value.startPrice else queryParams.value.endPrice
    
    // The custom keyboard is used when one is available. Otherwise the code falls back to an
    // editable modal with the same 10-character limit.
    if (customKeyboard != null) {
        customKeyboard.open(KeyboardCustomOptions(
            keyboardPanelValueType = KeyboardCustomPanelType.NUMX,
            keyboardPanelInputType = KeyboardCustomInputType.DIGIT,
            keyboardTitle = tip,
            keyboardValue = defaultValue,
            keyboardPlaceholder = "请输入金额",
            maxLength = 10,
            keyboardGreyTitle = tip,
            keyboardGreyTitleColor = Color(0xFFC40000),
            keyboardRightText = "元",
            onChange = { newPrice ->
                CashbookStatisticsSoldPanel_commitPrice(
                    scope,
                    queryParams,
                    smoothList,
                    loading, loadingMore, refreshing,
                    pageNum,
                    condition,
                    summaryData,
                    billList,
                    lastPage,
                    isMin,
                    newPrice
                )
            }
        ))
    } else {
        // Only a confirmed modal commits the price. Cancelling leaves the query params unchanged.
        Uni.showModal(
            title = tip,
            value = defaultValue,
            editable = true,
            maxLength = 10,
            placeholderText = "请输入金额"
        ) { result ->
            if (result.confirm) {
                CashbookStatisticsSoldPanel_commitPrice(
                    scope,
                    queryParams,
                    smoothList,
                    loading, loadingMore, refreshing,
                    pageNum,
                    condition,
                    summaryData,
                    billList,
                    lastPage,
                    isMin,
                    result.content
                )
            }
        }
    }
}

private fun CashbookStatisticsSoldPanel_onSelectAllClick(
    scope: CoroutineScope,
    queryParams: MutableState<SoldStatQueryParams>,
    billList: MutableState<List<Bill>>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    lastPage: MutableState<Boolean>
) {
    val selectAll = queryParams.value.selectAll
    val ignore = ArrayList<Long>()
    val newList = billList.value.map { bill ->
        bill.click = if (selectAll && bill.click) false else true
        // The branch tests the mode before the toggle. Going into select-all, ignore collects
        // unchecked bills, and after the line above there are none. Leaving it, ignore collects
        // the now-checked bills, matching the non-select-all meaning of ignore.
        if (!selectAll) {
            if (!bill.click) {
                ignore.add(bill.billId)
            }
        } else {
            if (bill.click) {
                ignore.add(bill.billId)
            }
        }
        bill
    }
    billList.value = newList
    CashbookStatisticsSoldPanel_editParams(queryParams) {
        it.selectAll = !selectAll
        it.ignore = ignore
        // The selection mode changed, so paging restarts from the first page. The reload below
        // uses that index.
        it.pageIndex = 1
    }
    // The first page is reloaded with DIALOG loading, so the list matches the new select-all and
    // ignore state.
    scope.launch {
        CashbookStatisticsSoldPanel_loadFirstPage(
            smoothList,
            loading, loadingMore, refreshing,
            pageNum,
            queryParams,
            condition,
            summaryData,
            billList,
            lastPage,
            LoadMode.DIALOG
        )
    }
}

private fun CashbookStatisticsSoldPanel_onBillSelectClick(
    scope: CoroutineScope,
    billList: MutableState<List<Bill>>,
    queryParams: MutableState<SoldStatQueryParams>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    bill: Bill
) {
    bill.click = !bill.click
    billList.value = billList.value.toList()
    
    val ignore = queryParams.value.ignore.toMutableList()
    // This holds the bill id, not a list position.
    val existIndex = bill.billId
    val existBill = ignore.contains(existIndex)
    
    // In select-all mode ignore lists the deselected bills, otherwise the selected ones
    if (queryParams.value.selectAll) {
        // Adding only when absent keeps ignore free of duplicate ids.
        if (!bill.click && !existBill) {
            ignore.add(existIndex)
        } else if (bill.click) {
            // ignore holds Long ids, so this removes by value, not by position. It is a no-op if
            // the id is absent.
            ignore.remove(existIndex)
        }
    } else {
        if (bill.click && !existBill) {
            ignore.add(existIndex)
        } else if (!bill.click) {
            ignore.remove(existIndex)
        }
    }
    CashbookStatisticsSoldPanel_editParams(queryParams) {
        it.ignore = ignore
    }
    // Only the summary is refreshed here. The list was already updated in place, so it is not
    // reloaded.
    scope.launch {
        CashbookStatisticsSoldPanel_refreshSummaryOnly(summaryData)
    }
}

private fun CashbookStatisticsSoldPanel_onRemoveSelectedClick(
    selectedTags: List<SoldSelectedTagItem>,
    scope: CoroutineScope,
    queryParams: MutableState<SoldStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    index: Int
) {
    // An out-of-range index or a tag with no type leaves the params untouched and skips the
    // reload.
    val selected = selectedTags.getOrNull(index) ?: return
    val removeType = selected.type ?: return
    CashbookStatisticsSoldPanel_editParams(queryParams) {
        // An unrecognised type matches no branch. The params are still re-assigned through
        // editParams and the list is reloaded.
        when (removeType) {
            "category" -> {
                // Both the single-id fields and the list fields are cleared, so neither form of
                // the filter survives.
                it.billCategoryId = null
                it.billCategoryName = ""
                it.billCategoryIdList = emptyList()
                it.billCategoryNameList = emptyList()
            }
            "book" -> {
                it.bookId = null
                it.bookName = ""
            }
            "member" -> {
                it.memberId = null
                it.memberName = ""
            }
            "account" -> {
                it.accountKindId = null
                it.accountKindName = ""
                it.accountKindIdList = emptyList()
                it.accountKindNameList = emptyList()
            }
            "tag" -> {
                it.billTagId = null
                it.billTagIdList = emptyList()
                it.billTagNameList = emptyList()
            }
        }
    }
    scope.launch {
        CashbookStatisticsSoldPanel_loadFirstPage(
            smoothList,
            loading, loadingMore, refreshing,
            pageNum,
            queryParams,
            condition,
            summaryData,
            billList,
            lastPage,
            LoadMode.DIALOG
        )
    }
}
