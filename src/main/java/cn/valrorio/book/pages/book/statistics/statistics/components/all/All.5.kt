package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllSelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handlers of the statistics "all" panel for select-all, single bill selection and removing a selected tag.

private fun CoroutineScope.cashbookStatisticsAllPanelOnSelectAllClick(
    paramState: MutableState<AllQueryParams>,
    billListState: MutableState<List<Bill>>,
    source: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<AllCondition>,
    summaryState: MutableState<StatStatisticsSummaryData>,
    lastPageState: MutableState<Boolean>
) {
    val beforeSelectAll = paramState.value.selectAll
    val newSelectAll = !beforeSelectAll
    // Ignore is rebuilt only from the loaded bills; the previous ignore list is replaced, not
    // merged.
    val ignoreBillIds: MutableList<Long> = mutableListOf()
    billListState.value = billListState.value.map { bill ->
        if(!beforeSelectAll){
            // Turning select-all on: with beforeSelectAll false this always yields true, so every
            // loaded bill becomes checked and ignoreBillIds stays empty.
            bill.click = !(bill.click && beforeSelectAll)
            if(!bill.click){
                ignoreBillIds.add(bill.billId)
            }
        }else{
            //取消全选
            bill.click = !bill.click
            // With select-all off, ignore lists the checked bills, so each bill that ends up
            // checked after the toggle is recorded.
            if(bill.click){
                ignoreBillIds.add(bill.billId)
            }
        }
        bill
    }
    // Params are edited before the launch so the first-page load reads the new selectAll and
    // ignore.
    cashbookStatisticsAllPanelEditParams(paramState) { copy ->
        copy.selectAll = newSelectAll
        copy.ignore = ignoreBillIds
        // Resets to page 1 because the list is reloaded from the start.
        copy.pageIndex = 1
    }
    launch {
        cashbookStatisticsAllPanelLoadFirstPage(
            source,
            loadingState,
            loadingMoreState,
            refreshingState,
            pageNumState,
            paramState,
            conditionState,
            summaryState,
            billListState,
            lastPageState,
            mode = LoadMode.DIALOG
        )
    }
}

private fun CoroutineScope.cashbookStatisticsAllPanelOnBillSelectClick(
    billListState: MutableState<List<Bill>>,
    paramState: MutableState<AllQueryParams>,
    summaryState: MutableState<StatStatisticsSummaryData>,
    bill: Bill
) {
    bill.click =  !bill.click
    // A new list instance is assigned after the bill was changed in place.
    billListState.value = billListState.value.toList()
    // The current ignore list is copied so it is changed only through the params edit.
    val newIgnore = paramState.value.ignore.toMutableList()
    val billId = bill.billId
    val exists = newIgnore.contains(billId)
    // The checks against exists keep ignore free of duplicates and make repeated clicks
    // idempotent.
    if(paramState.value.selectAll){
        //全选时 ignore 记录取消勾选的账单，否则记录勾选的账单
        if (bill.click && exists) {
            newIgnore.remove(billId)
        } else if (!bill.click && !exists) {
            newIgnore.add(billId)
        }
    }else{
        if (bill.click && !exists) {
            newIgnore.add(billId)
        } else if (!bill.click && exists) {
            newIgnore.remove(billId)
        }
    }
    cashbookStatisticsAllPanelEditParams(paramState) { copy ->
        copy.ignore = newIgnore
    }
    launch {
        // Only the summary is refreshed; the list already shows the new check state, so it is not
        // reloaded.
        cashbookStatisticsAllPanelRefreshSummaryOnly(summaryState)
    }
}

private fun CoroutineScope.cashbookStatisticsAllPanelOnRemoveSelectedClick(
    tags: List<AllSelectedTagItem>,
    paramState: MutableState<AllQueryParams>,
    source: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<AllCondition>,
    summaryState: MutableState<StatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    index: Int
){
    // An out-of-range index or a tag without a type does nothing.
    val tag = tags.getOrNull(index) ?: return
    val typeName = tag.type ?: return

    // A type not listed below still resets the page and reloads.
    cashbookStatisticsAllPanelEditParams(paramState) { copy ->
        when (typeName) {
            "销售方式" ->{
                copy.saletype = ""
                copy.loan = listOf()
            }
            "出入库申请" -> copy.churus = listOf()
            "总览关联账本" -> copy.links = listOf()
            "筛选" -> copy.filters = listOf()
            "付款人" -> copy.payPersons = listOf()
            "合车人" -> copy.hechePersons = listOf()
            "收款人" -> copy.payeePersons = listOf()
            "收车人" -> copy.getcarPersons = listOf()
            "销售人" -> copy.salePersons = listOf()
            "客户来源" -> copy.customerSources = listOf()
            "开票过户" -> copy.kaipiaos = listOf()
            "收支账户" -> copy.payAccounts = listOf()
            "收支项目" -> copy.items = listOf()
            "收车渠道" -> copy.getcarChannels = listOf()
            "检测报告" -> copy.reports = listOf()
            "车库位置" -> copy.carports = listOf()
            "车辆品牌" -> copy.brandInfo = BrandFilterInfo()
            "车辆标签" -> copy.carLabels = listOf()
        }
        copy.pageIndex = 1
    }
    launch {
        cashbookStatisticsAllPanelLoadFirstPage(
            source,
            loadingState,
            loadingMoreState,
            refreshingState,
            pageNumState,
            paramState,
            conditionState,
            summaryState,
            billListState,
            lastPageState,
            mode = LoadMode.DIALOG
        )
    }
}
