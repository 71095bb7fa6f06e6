package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.BookService
import cn.valrorio.book.services.StockService
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockSelectedTagItem
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsHecheItem
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import org.json.JSONArray
import org.json.JSONObject

// Opens the search filter page; the filters picked there come back through the registered callback.
internal fun CashbookStatisticsStockPanel_onFilterClick(
    scope: CoroutineScope,
    cacheBookId: Long,
    param: MutableState<StockStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<StockStatCondition>,
    summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbackRecords: MutableMap<String, Pair<String, String>>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            // The carport options and the person list both load before the page opens; if either
            // throws, control goes to the catch and the page is not opened.
            val source = withContext(Dispatchers.IO) { StockService.countCarport() }
            val users = withContext(Dispatchers.IO) { BookService.hechePersonList() }

            // The callback is registered before navigating because its id goes to the filter page
            // as both "event" and "callbackId".
            val eventId = CashbookStatisticsStockPanel_registerCallback(callbackRecords, cacheBookId, "filter", "filter") { filterData ->
                val res = filterData.asMap() ?: emptyMap<String, Any?>()
                // The copy is taken before the edit because the edit sets fields on the params in
                // place; without it the check below would compare the object with itself.
                val oldParams = CashbookStatisticsStockPanel_lambda_28(param).copy()
                val changed = CashbookStatisticsStockPanel_editParams(param) {
                    val rawSaleType = res["saletype"]
                    val saleType = rawSaleType.asString()
                    it.filters = res["filters"].asStringList()
                    it.getcarChannels = res["getcarChannels"].asStringList()
                    it.carLabels = res["carLabels"].asStringList()
                    it.carports = res["carports"].asStringList()
                    it.payAccounts = res["payAccounts"].asStringList()
                    it.saletype = saleType
                    // Loan filters only apply to the "贷款" sale type; any other sale type clears
                    // them so they don't narrow the results.
                    it.loan = if (saleType == "贷款") res["loan"].asStringList() else emptyList()
                    it.churus = res["churus"].asStringList()
                    it.reports = res["reports"].asStringList()
                    it.items = res["items"].asStringList()
                    it.links = res["links"].toLinkBookFilterRefList()
                    it.kaipiaos = res["kaipiaos"].asStringList()
                    it.hechePersons = res["hechePersons"].toPersonFilterRefList()
                    val brandRef = res["brand"].toBrandFilterInfo()
                    // A brand without a carBrandId counts as no brand and becomes an empty
                    // BrandFilterInfo.
                    it.brandInfo = if (brandRef != null && brandRef.carBrandId.isNotBlank()) brandRef else BrandFilterInfo()
                    // The page index goes back to 1 so the reload starts from the first page under
                    // the new filters.
                    it.pageIndex = 1
                }
                // The snapshot is compared against the edited params, so a filter page that comes
                // back with the same selections does not reload the list.
                if (changed == oldParams) return@CashbookStatisticsStockPanel_registerCallback
                scope.launch {
                    filterCallbackId(
                        smoothList,
                        loading,
                        loadingMore,
                        refreshing,
                        pageNum,
                        param,
                        condition,
                        summaryData,
                        billList,
                        lastPage
                    )
                }
            }

            // The current params and condition are passed to the page as the preselected values.
            val latestFilter = CashbookStatisticsStockPanel_lambda_28(param)
            val currCondition = CashbookStatisticsStockPanel_lambda_25(condition)
            // The loading indicator is hidden before navigating so it does not stay over the
            // filter page.
            Uni.hideLoading()
            (CashbookStatisticsStockPanel_lambda_16(latestOnNavigate))(
                "pages/book/common/search_filter/search_filter",
                mapOf(
                    "title" to "筛选",
                    "carportList2" to source["carport"].asStringList(),
                    "carLabelList2" to source["carLabel"].asStringList(),
                    "payAccountList2" to source["payAccounts"].asStringList(),
                    "getcarChannelList2" to source["getcarChannel"].asStringList(),
                    "carportList" to currCondition.carport,
                    "filterList" to currCondition.filter,
                    "getcarChannelList" to currCondition.getcarChannel,
                    "carLabelList" to currCondition.carLabel,
                    "loanList" to currCondition.loan,
                    "carports" to latestFilter.carports,
                    "filters" to latestFilter.filters,
                    "getcarChannels" to latestFilter.getcarChannels,
                    "customerSources" to emptyList<String>(),
                    "carLabels" to latestFilter.carLabels,
                    "links" to latestFilter.links.map { it.toMapValue() },
                    "kaipiaos" to latestFilter.kaipiaos,
                    "hechePersons" to latestFilter.hechePersons.map { it.toMapValue() },
                    "hechePersonList" to users.map { mapOf("name" to (it.name), "userId" to (it.userId), "portrait" to "") },
                    "payAccounts" to latestFilter.payAccounts,
                    "saletype" to latestFilter.saletype,
                    "churus" to latestFilter.churus,
                    "reports" to latestFilter.reports,
                    "loan" to latestFilter.loan,
                    "brand" to latestFilter.brandInfo.toMapValue(),
                    "items" to latestFilter.items,
                    "showItems" to "stock",
                    "showBrand" to true,
                    "showPayAccount" to true,
                    "showCustomerSource" to false,
                    "showSaletype" to true,
                    "showChuru" to true,
                    "showReports" to true,
                    "showHechePersons" to true,
                    "event" to eventId,
                    "callbackId" to eventId,
                    "carType" to CashbookStatisticsStockPanel_lambda_19(billList).resolveCarType(),
                    "bookId" to cacheBookId
                )
            )
        } catch (e: Exception) {
            // The loading indicator is hidden on any failure, and the filter page is not opened.
            Uni.hideLoading()
        }
    }
}

// Lets the user pick which date the stock statistics are based on and reloads when it changes.
internal fun CashbookStatisticsStockPanel_onDateTypeClick(
    scope: CoroutineScope,
    param: MutableState<StockStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<StockStatCondition>,
    summaryData: MutableState<StockComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    Uni.showActionSheet(stockDateTypeOptions, null, "选择日期类型") { result ->
        val target = stockDateTypeOptions.getOrNull(result.tapIndex) ?: return@showActionSheet
        // Picking the date type already in use does nothing and triggers no reload.
        if (target == CashbookStatisticsStockPanel_lambda_28(param).dateType) return@showActionSheet
        CashbookStatisticsStockPanel_editParams(param) { params -> params.dateType = target }
        scope.launch {
            refreshAfterDateTypeChange(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage)
        }
    }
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


private fun cashbookStatisticsStockPanelOpenPriceKeyboard(
    controller: KeyboardCustomController?,
    paramsState: MutableState<StockStatQueryParams>,
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<StockStatCondition>,
    summaryDataState: MutableState<StockComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    isStartPrice: Boolean
) {
    val title = if (isStartPrice) "车辆成本最小值" else "车辆成本最大值"
    val initial = if (isStartPrice) cashbookStatisticsStockPanelLambda28(paramsState).startPrice else cashbookStatisticsStockPanelLambda28(paramsState).endPrice
    // The custom keyboard is used when a controller is present. Otherwise an editable modal is
    // shown, with the same 10-character limit.
    if (controller != null) {
        controller.open(
            KeyboardCustomOptions(
                panelType = KeyboardCustomPanelType.NUMX,
                inputType = KeyboardCustomInputType.DIGIT,
                title = title,
                initialValue = initial,
                placeholder = "请输入金额",
                maxLength = 10,
                confirmText = title,
                confirmColor = Color(0xFFC40000),
                headerRightText = "元",
                enableReset = true,
                enableEmpty = true,
                onSubmit = { value ->
                    cashbookStatisticsStockPanelCommitPrice(scope, paramsState, smoothList, loadingState, loadingMoreState, refreshingState, pageNumState, conditionState, summaryDataState, billListState, lastPageState, isStartPrice, value)
                }
            )
        )
        // This return stops the modal from opening as well.
        return
    }
    Uni.showModal(
        title = title,
        content = initial,
        editable = true,
        placeholder = "请输入金额",
        maxlength = 10,
        success = { modal ->
            cashbookStatisticsStockPanelCommitPrice(scope, paramsState, smoothList, loadingState, loadingMoreState, refreshingState, pageNumState, conditionState, summaryDataState, billListState, lastPageState, isStartPrice, modal.content)
        }
    )
}

