package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistorySelectedTagItem
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 全选操作
 */
private fun cashbookStatisticsHistoryPanelOnSelectAllClick(
    scope: CoroutineScope,
    param: MutableState<HistoryQueryParams>,
    billList: MutableState<List<Bill>>,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    lastPage: MutableState<Boolean>
) {
    val old = cashbookStatisticsHistoryPanelParams(param).selectAll
    val newSelect = !old
    // 按 billId 收集排除列表（selectAll 为 true 表示全选）
    val ignore = mutableListOf<Long>()
    val billsSnapshot = cashbookStatisticsHistoryPanelBillList(billList)
        .map { b ->
            val newClick = if (old && b.click) false else !(old && b.click)
            b.click = newClick
            if (!old) {
                // Turning select-all on leaves every loaded bill clicked, so nothing is added and
                // ignore ends empty.
                if (!b.click) ignore.add(b.billId)
            } else {
                if (b.click) ignore.add(b.billId)
            }
            b
        }
    // Bills were mutated in place; the same objects are written back as a new list.
    cashbookStatisticsHistoryPanelSetBillList(billList, billsSnapshot)

    cashbookStatisticsHistoryPanelEditParams(param) {
        it.selectAll = newSelect
        it.ignore = ignore
        // The selection is part of the query, so paging restarts from the first page.
        it.pageIndex = 1
    }

    scope.launch {
        cashbookStatisticsHistoryPanelLoadFirstPage(
            source = source,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            param = param,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            mode = LoadMode.DIALOG
        )
    }
}

/**
 * 单单据选择点击
 */
private fun cashbookStatisticsHistoryPanelOnBillSelectClick(
    scope: CoroutineScope,
    billList: MutableState<List<Bill>>,
    param: MutableState<HistoryQueryParams>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    bill: Bill
) {
    bill.click = !bill.click
    cashbookStatisticsHistoryPanelSetBillList(billList, cashbookStatisticsHistoryPanelBillList(billList).toList())

    // 按 billId 管理排除列表
    val newIgnore = cashbookStatisticsHistoryPanelParams(param).ignore.toMutableList()
    val billId = bill.billId
    // Checked first so a billId is never added to ignore twice.
    val exists = newIgnore.contains(billId)

    // The meaning of ignore depends on selectAll: with it, ignore holds unchecked bills
    // (exclusions); without it, ignore holds checked bills.
    if (cashbookStatisticsHistoryPanelParams(param).selectAll) {
        // 全选时，取消勾选 -> 加到排除列表；重新勾选 -> 移出排除列表
        if (!bill.click && !exists) {
            newIgnore.add(billId)
        } else if (bill.click) {
            newIgnore.remove(billId)
        }
    } else {
        // 非全选时，勾选 -> 加入（剔除）列表；取消 -> 从列表移除
        if (bill.click && !exists) {
            newIgnore.add(billId)
        } else if (!bill.click) {
            newIgnore.remove(billId)
        }
    }
    // Only ignore changes here; pageIndex is kept because the list is not reloaded.
    cashbookStatisticsHistoryPanelEditParams(param) {
        it.ignore = newIgnore
    }

    // A single toggle changes only the totals, so the summary is refreshed and the loaded pages
    // stay.
    scope.launch {
        cashbookStatisticsHistoryPanelRefreshSummaryOnly(summaryData)
    }
}

/**
 * 清空某个已选筛选项
 */
private fun cashbookStatisticsHistoryPanelOnRemoveSelectedClick(
    list: List<HistorySelectedTagItem>,
    scope: CoroutineScope,
    param: MutableState<HistoryQueryParams>,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    index: Int
) {
    // An out-of-range index or a tag without a type returns without touching params or reloading.
    val item = list.getOrNull(index) ?: return
    val type = item.type ?: return
    cashbookStatisticsHistoryPanelEditParams(param) {
        // An unmatched type clears nothing but still resets paging and reloads.
        when (type) {
            "合车人" -> it.hechePersons = emptyList()
            "收车人" -> it.getcarPersons = emptyList()
            "付款人" -> it.payPersons = emptyList()
            "收款人" -> it.payeePersons = emptyList()
            "销售人" -> it.salePersons = emptyList()
            "开票过户" -> it.kaipiaos = emptyList()
            "出入库申请" -> it.churus = emptyList()
            "检测报告" -> it.reports = emptyList()
            "车辆标签" -> it.carLabels = emptyList()
            "车辆品牌" -> it.brandInfo = BrandFilterInfo()
            "筛选" -> it.filters = emptyList()
            "收车渠道" -> it.getcarChannels = emptyList()
            "客户来源" -> it.customerSources = emptyList()
            "销售方式" -> {
                // Sale type and loan are cleared together as one tag.
                it.saletype = ""
                it.loan = emptyList()
            }
            "收支项目" -> it.items = emptyList()
            "车库位置" -> it.carports = emptyList()
            "收支账户" -> it.payAccounts = emptyList()
            "总览关联账本" -> it.links = emptyList()
        }
        it.pageIndex = 1
    }

    scope.launch {
        cashbookStatisticsHistoryPanelLoadFirstPage(
            source = source,
            loading = loading,
            loadingMore = loadingMore,
            refreshing = refreshing,
            pageNum = pageNum,
            param = param,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            mode = LoadMode.DIALOG
        )
    }
}
