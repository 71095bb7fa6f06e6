package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.ComplexSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.complex.components.StatComplexSummaryData
import cn.valrorio.book.services.ComplexCondition
import cn.valrorio.book.services.ComplexQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Select-all and single-bill selection handling, and opening a bill's daily detail,
// for the complex statistics page.

fun CashbookStatisticsComplexPanelOnSelectAllClick(
    scope: CoroutineScope,
    param: MutableState<ComplexQueryParams>,
    billList: MutableState<List<Bill>>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<ComplexCondition>,
    summaryData: MutableState<StatComplexSummaryData>,
    lastPage: MutableState<Boolean>
) {
    val allSelected = param.value.selectAll
    val targetSelectAll = !allSelected
    val ignore = ArrayList<String>()
    billList.value.map { bill ->
        val key = complexSelectKey(bill)
        // Turning select-all off inverts each bill's click, so the bills the user had excluded
        // become the selected ones. Turning it on marks every bill clicked.
        val nextClick = if (allSelected) !bill.click else true
        // Example: select-all on, A excluded, B selected. After this, A is selected, B is not,
        // ignore = [A], selectAll = false.
        if (allSelected) {
            if (nextClick) ignore.add(key)
        } else {
            // When turning select-all on, nextClick is always true, so ignore stays empty.
            if (!nextClick) ignore.add(key)
        }
        bill.copy(click = nextClick)
    }.also { updated ->
        billList.value = updated
    }

    CashbookStatisticsComplexPanelEditParams(param, selectedList) {
        it.selectAll = targetSelectAll
        it.ignore = ignore
        it.pageIndex = 1
    }
    scope.launch {
        CashbookStatisticsComplexPanelLoadFirstPage(
            smoothList,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            param,
            selectedList,
            condition,
            summaryData,
            billList,
            lastPage,
            LoadMode.DIALOG
        )
    }
}

private fun CashbookStatisticsComplexPanelOnBillSelectClick(
    smoothList: SmoothPagedListDataSource<Bill>,
    scope: CoroutineScope,
    billList: MutableState<List<Bill>>,
    param: MutableState<ComplexQueryParams>,
    selectedList: MutableState<List<ComplexSelectedTagItem>>,
    summaryData: MutableState<StatComplexSummaryData>,
    bill: Bill
) {
    // The passed bill may be an older copy, since toggling replaces items with copies, so the key
    // match is the fallback.
    val index = billList.value.indexOfFirst {
        it === bill || complexSelectKey(it) == complexSelectKey(bill)
    }
    if (index < 0 || index >= billList.value.size) return
    val target = billList.value[index]
    val nextClick = !target.click
    billList.value.mapIndexed { itemIndex, item ->
        if (itemIndex == index) item.copy(click = nextClick) else item
    }.also { updated ->
        billList.value = updated
    }
    smoothList.synchronizeLoadedItems(billList.value) {
        complexSelectKey(it)
    }

    // target was read before the toggle, so target.click below is the old state: true means the
    // bill has just been deselected.
    val key = complexSelectKey(target)
    val ignoreList = param.value.ignore.toMutableList()
    val currentlyIgnored = ignoreList.contains(key)
    // In select-all mode the ignore list holds deselected bills; otherwise it holds the selected ones.
    if (param.value.selectAll) {
        // Select-all mode: a bill that was selected and is now deselected joins the ignore list,
        // and a reselected one leaves it.
        if (target.click && !currentlyIgnored) ignoreList.add(key)
        if (!target.click && currentlyIgnored) ignoreList.remove(key)
    } else {
        // Normal mode: a bill that was unselected and is now selected joins the list, and a
        // deselected one leaves it.
        if (!target.click && !currentlyIgnored) ignoreList.add(key)
        if (target.click && currentlyIgnored) ignoreList.remove(key)
    }
    CashbookStatisticsComplexPanelEditParams(param, selectedList) {
        it.ignore = ignoreList
    }
    scope.launch {
        // Only the summary is refreshed. The list already shows the toggle locally.
        CashbookStatisticsComplexPanelRefreshSummaryOnly(summaryData)
    }
}

private fun CashbookStatisticsComplexPanelOnDailyDetailClick(
    scope: CoroutineScope,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    param: MutableState<ComplexQueryParams>,
    bill: Bill
) {
    val item = toComplexDailyItemData(bill)
    // A non-numeric id becomes 0 and is rejected below.
    val targetBillId = item.billId.toLongOrNull() ?: 0L
    // A refund with a positive refundId opens the refunded bill instead.
    val refundBillId = if (item.refund == 1 && item.refundId > 0) item.refundId else targetBillId
    val billId = if (refundBillId > 0) refundBillId else targetBillId
    if (billId <= 0L) {
        Uni.showFailToast("账单参数异常")
        return
    }

    scope.launch {
        var billForEditor: Any = item
        var hasFullDetail = false
        Uni.showLoading()
        try {
            val detailResult = withContext(Dispatchers.IO) {
                CashbookController.getInstance().loadDailyBillDetail(billId)
            }
            if (detailResult.success) {
                // Prefers raw over bill. Without either, the list item is passed and detailLoaded
                // stays false.
                billForEditor = detailResult.raw ?: detailResult.bill ?: item
                hasFullDetail = detailResult.raw != null || detailResult.bill != null
            } else if (detailResult.msg.isNotBlank()) {
                Uni.showFailToast(detailResult.msg)
            }
        } catch (_: Exception) {
            Uni.showFailToast("网络异常，请重试")
        } finally {
            Uni.hideLoading()
        }

        // Navigation happens even after a failed or thrown load.
        latestOnNavigate.value(
            "pages/book/daily/create/create",
            mapOf(
                "title" to "修改账单",
                "from" to "综合统计",
                "goHome" to false,
                "startDate" to param.value.startDate,
                "endDate" to param.value.endDate,
                "billId" to billId,
                "bill" to billForEditor,
                "detailLoaded" to hasFullDetail
            )
        )
    }
}
