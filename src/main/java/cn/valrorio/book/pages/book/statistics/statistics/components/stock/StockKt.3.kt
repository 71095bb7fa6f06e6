package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockSelectedTagItem
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "UNUSED_VALUE", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
internal fun cashbookStatisticsStockPanelOpenPriceKeyboardLambda86(
  isChurus: Boolean,
  coroutineScope: CoroutineScope,
  queryParams: MutableState<StockStatQueryParams>,
  dataSource: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  isLoadAll: MutableState<Boolean>,
  isLoadBackground: MutableState<Boolean>,
  pageIndex: MutableIntState,
  filterCondition: MutableState<StockStatCondition>,
  summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  isRowSelectType: MutableState<Boolean>,
  value: String
): Unit {
  // The keyboard gives its value directly, with no confirm step, so it is always committed.
  cashbookStatisticsStockPanelCommitPrice(coroutineScope, queryParams, dataSource, loading, isLoadAll, isLoadBackground, pageIndex, filterCondition, summaryData, billList, isRowSelectType, isChurus, value)
  return Unit
}

@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "UNUSED_VALUE", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
internal fun cashbookStatisticsStockPanelOpenPriceKeyboardLambda87(
  isChurus: Boolean,
  coroutineScope: CoroutineScope,
  queryParams: MutableState<StockStatQueryParams>,
  dataSource: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  isLoadAll: MutableState<Boolean>,
  isLoadBackground: MutableState<Boolean>,
  pageIndex: MutableIntState,
  filterCondition: MutableState<StockStatCondition>,
  summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  isRowSelectType: MutableState<Boolean>,
  result: UniShowModalResult
): Unit {
  // A cancelled dialog commits nothing; only a confirmed result passes its content on as the price
  // text.
  if (result.confirm) {
    cashbookStatisticsStockPanelCommitPrice(coroutineScope, queryParams, dataSource, loading, isLoadAll, isLoadBackground, pageIndex, filterCondition, summaryData, billList, isRowSelectType, isChurus, result.content)
  }
  return Unit
}

/** 切换全选状态，重建排除列表并重新加载第一页 */
@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "UNUSED_VALUE", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
internal fun cashbookStatisticsStockPanelOnSelectAllClick(
  coroutineScope: CoroutineScope,
  queryParams: MutableState<StockStatQueryParams>,
  billList: MutableState<List<Bill>>,
  pageLoader: SmoothPagedListDataSource<Bill>,
  total: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  isLoadBackground: MutableState<Boolean>,
  pageIndex: MutableIntState,
  filterCondition: MutableState<StockStatCondition>,
  summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
  isRowSelectType: MutableState<Boolean>
): Unit {
  // Read the flag before editing the params, since both the row marking and the ignore list depend
  // on the old value.
  val old = cashbookStatisticsStockPanelLambda28(queryParams).selectAll
  val selectAll = !old
  val ignore = mutableListOf<Long>()
  // Ignore means exclusions under select-all and explicit picks otherwise. Turning select-all on
  // checks every row, so the list stays empty. Turning it off flips each row, and the rows still
  // checked are recorded.
  cashbookStatisticsStockPanelLambda19(billList).map { item ->
    item.click = if (old) { !(item.click) } else true
    if (!old) {
      if (!(item.click)) {
        ignore.add(item.billId)
      }
    } else {
      if (item.click) ignore.add(item.billId)
    }
    item
  }.also { marked ->
    cashbookStatisticsStockPanelLambda20(billList, marked)
  }
  // Reset to page 1 in the same edit, so the reload below starts from the first page with the new
  // selection.
  cashbookStatisticsStockPanelEditParams(queryParams) { it.selectAll = selectAll; it.ignore = ignore; it.pageIndex = 1 }
  coroutineScope.launch { cashbookStatisticsStockPanelLoadFirstPage(pageLoader, total, loading, isLoadBackground, pageIndex, queryParams, filterCondition, summaryData, billList, isRowSelectType, LoadMode.DIALOG) }
}

/** 切换单条勾选，更新排除列表并刷新汇总 */
@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "UNUSED_VALUE", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
private fun cashbookStatisticsStockPanelOnBillSelectClick(
  coroutineScope: CoroutineScope,
  billList: MutableState<List<Bill>>,
  queryParams: MutableState<StockStatQueryParams>,
  summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
  it: Bill
): Unit {
  it.click = !(it.click)
  // The bill was changed in place, so a copy is passed to give the state a new list instance.
  cashbookStatisticsStockPanelLambda20(billList, cashbookStatisticsStockPanelLambda19(billList).toList())
  val temp = cashbookStatisticsStockPanelLambda28(queryParams).ignore.toMutableList()
  val currentId = it.billId
  val exists = temp.contains(currentId)
  if (cashbookStatisticsStockPanelLambda28(queryParams).selectAll) {
    // Same rule as the select-all toggle: under select-all the list holds unchecked ids, otherwise
    // it holds checked ids.
    if (!(it.click) && !exists) {
      temp.add(currentId)
    } else if (it.click) {
      temp.remove(currentId)
    }
  } else {
    if (it.click && !exists) {
      temp.add(currentId)
    } else if (!(it.click)) {
      temp.remove(currentId)
    }
  }
  cashbookStatisticsStockPanelEditParams(queryParams) { params -> params.ignore = temp }
  // Only the summary is refreshed; the row is already updated locally, so the page is not
  // reloaded.
  coroutineScope.launch { cashbookStatisticsStockPanelRefreshSummaryOnly(summaryData) }
}

/** 选中项移除 */
@Suppress("UNUSED_VARIABLE", "UNUSED_PARAMETER", "UNUSED_VALUE", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_ANONYMOUS_PARAMETER", "LocalVariableName")
internal fun cashbookStatisticsStockPanelOnRemoveSelectedClick(
  selectedStockItem: List<StockSelectedTagItem>,
  coroutineScope: CoroutineScope,
  queryParams: MutableState<StockStatQueryParams>,
  pageLoader: SmoothPagedListDataSource<Bill>,
  total: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  isLoadBackground: MutableState<Boolean>,
  pageIndex: MutableIntState,
  filterCondition: MutableState<StockStatCondition>,
  summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  isRowSelectType: MutableState<Boolean>,
  index: Int
): Unit {
  // An index outside the tag list gives null, and the click then does nothing.
  val key = selectedStockItem.getOrNull(index)?.type
  if (key != null) {
    cashbookStatisticsStockPanelEditParams(queryParams) { next ->
      when (key) {
        "筛选" -> {
          next.filters = listOf()
        }
        "车辆标签" -> {
          next.carLabels = listOf()
        }
        "销售方式" -> {
          // Sale type also clears the loan options, so no loan filter stays active without its
          // sale type.
          next.saletype = ""; next.loan = listOf()
        }
        "车辆品牌" -> {
          next.brandInfo = BrandFilterInfo()
        }
        "车库位置" -> {
          next.carports = listOf()
        }
        "检测报告" -> {
          next.reports = listOf()
        }
        "开票过户" -> {
          next.kaipiaos = listOf()
        }
        "出入库申请" -> {
          next.churus = listOf()
        }
        "收支项目" -> {
          next.items = listOf()
        }
        "付款人" -> {
          next.payPersons = listOf()
        }
        "收款人" -> {
          next.payeePersons = listOf()
        }
        "收车人" -> {
          next.getcarPersons = listOf()
        }
        "合车人" -> {
          next.hechePersons = listOf()
        }
        "收车渠道" -> {
          next.getcarChannels = listOf()
        }
        "收支账户" -> {
          next.payAccounts = listOf()
        }
        "总览关联账本" -> {
          next.links = listOf()
        }
      }
      // Any matched tag, or an unknown one that clears nothing, resets to page 1 before the
      // reload.
      next.pageIndex = 1
    }
    coroutineScope.launch { cashbookStatisticsStockPanelLoadFirstPage(pageLoader, total, loading, isLoadBackground, pageIndex, queryParams, filterCondition, summaryData, billList, isRowSelectType, LoadMode.DIALOG) }
  }
}
