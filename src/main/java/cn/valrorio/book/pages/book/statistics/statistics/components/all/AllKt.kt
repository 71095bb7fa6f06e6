/*
 * Top-level handlers for the "all" statistics panel that turn user edits of the filter page, the
 * date range and the cost range into changes to the shared query state and a reload of the bill
 * list. Every handler receives the same Compose state holders: the query params, the paged list
 * source, the loading, loading-more and refreshing flags, the page number, the condition, the
 * summary, the bill list and the last-page flag. Each path edits params through
 * cashbookStatisticsAllPanelEditParams, resets pageIndex to 1 and then starts a first-page load in
 * the given scope. The date and price paths skip the reload when nothing changed or the input is
 * rejected, and the filter path reloads only when the returned filters differ from the old ones.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import java.time.format.DateTimeFormatter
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
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllStatisticsFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllStatisticsStatCard
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsAmountItem

/**
 * Formats dates with a four-digit year and two-digit month and day, joined by hyphens; used for
 * today's text that seeds the date picker.
 */
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/**
 * 处理筛选点击。
 */
fun CashbookStatisticsAllPanelOnFilterClick(
    scope: CoroutineScope,
    currentBookId: Long,
    params: MutableState<AllQueryParams>,
    listState: SmoothPagedListDataSource<Bill>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<AllCondition>,
    summaryData: MutableState<StatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    isLastPage: MutableState<Boolean>,
    callbackRegistry: MutableMap<String, Pair<String, String>>,
    onNavigateRef: State<(String, Map<String, Any?>) -> Unit>
) {
    // The keyboard is hidden at once, before the coroutine does its slower IO work.
    Uni.hideKeyboard()
    scope.launch {
        // The loading indicator stays up while both lookups run and is hidden on both the success
        // path and the failure path below.
        Uni.showLoading()
        try {
            // Both lookups run on the IO dispatcher, one after the other, so the filter page opens
            // with the option lists and the person list already loaded.
            val currentFilterMap = withContext(Dispatchers.IO) { cashbookStatisticsSource() }
            val currentHechePersonList = withContext(Dispatchers.IO) { cashbookStatisticsHechePersonList() }
            // The name returned here is sent to the filter page as both "event" and "callbackId",
            // so the lambda runs when that page reports its result.
            val eventName = cashbookStatisticsAllPanelRegisterCallback(
                callbackRegistry, currentBookId, "filter", "filter"
            ) { result ->
                val resultMap = result.asMap().orEmpty()
                // Copied before the edit so that the comparison below still holds the earlier
                // values, even if the edit assigns fields on the same object.
                val originalSnapshot = params.value.copy()
                val newParams = cashbookStatisticsAllPanelEditParams(params) {
                    it.filters = resultMap["filters"].asStringList()
                    it.getcarChannels = resultMap["getcarChannels"].asStringList()
                    it.carLabels = resultMap["carLabels"].asStringList()
                    it.carports = resultMap["carports"].asStringList()
                    it.payAccounts = resultMap["payAccounts"].asStringList()
                    it.customerSources = resultMap["customerSources"].asStringList()
                    it.saletype = resultMap["saletype"].asString()
                    it.loan = resultMap["loan"].asStringList()
                    it.churus = resultMap["churus"].asStringList()
                    it.reports = resultMap["reports"].asStringList()
                    it.items = resultMap["items"].asStringList()
                    it.links = resultMap["links"].toLinkBookFilterRefList()
                    it.kaipiaos = resultMap["kaipiaos"].asStringList()
                    it.hechePersons = resultMap["hechePersons"].toPersonFilterRefList()
                    // A brand is kept only when its carBrandId is not blank; a missing brand, or
                    // one whose id is blank, becomes a default BrandFilterInfo.
                    it.brandInfo = resultMap["brand"].toBrandFilterInfo().takeIf { item -> item?.carBrandId.orEmpty().isNotBlank() }
                        ?: BrandFilterInfo()
                    // Any change of filters sends the next load back to the first page.
                    it.pageIndex = 1
                }
                // Equal params mean the page was closed without a change, so no reload is started.
                if (newParams != originalSnapshot) {
                    scope.launch {
                        cashbookStatisticsCallbackId(
                            listState,
                            isLoading,
                            isLoadingMore,
                            isRefreshing,
                            pageNum,
                            params,
                            condition,
                            summaryData,
                            billList,
                            isLastPage
                        )
                    }
                }
            }
            // These values are read after the callback is registered and are sent as the page's
            // current selections.
            val currentParams = params.value
            val currentCondition = condition.value
            Uni.hideLoading()
            // Keys ending in "2" carry the option lists from the filter source, and the keys
            // without it carry what is selected now. The option keys are renamed on the way: for
            // example, the source's "carport" becomes "carportList2".
            onNavigateRef.value(
                "pages/book/common/search_filter/search_filter",
                mapOf(
                    "title" to "筛选",
                    "carportList2" to currentFilterMap["carport"].asStringList(),
                    "carLabelList2" to currentFilterMap["carLabel"].asStringList(),
                    "payAccountList2" to currentFilterMap["payAccounts"].asStringList(),
                    "customerSourcesList2" to currentFilterMap["customerSource"].asStringList(),
                    "getcarChannelList2" to currentFilterMap["getcarChannel"].asStringList(),
                    "carportList" to currentCondition.carport,
                    "filterList" to currentCondition.filter,
                    "getcarChannelList" to currentCondition.getcarChannel,
                    "carLabelList" to currentCondition.carLabel,
                    "loanList" to currentCondition.loan,
                    "carports" to currentParams.carports,
                    "filters" to currentParams.filters,
                    "getcarChannels" to currentParams.getcarChannels,
                    "customerSources" to currentParams.customerSources,
                    "carLabels" to currentParams.carLabels,
                    "links" to currentParams.links.map { ref -> ref.toMapValue() },
                    "kaipiaos" to currentParams.kaipiaos,
                    "hechePersons" to currentParams.hechePersons.map { ref -> ref.toMapValue() },
                    "hechePersonList" to currentHechePersonList.map {
                        mapOf(
                            "name" to it.name,
                            "userId" to it.userId,
                            "portrait" to ""
                        )
                    },
                    "payAccounts" to currentParams.payAccounts,
                    "saletype" to currentParams.saletype,
                    "churus" to currentParams.churus,
                    "reports" to currentParams.reports,
                    "loan" to currentParams.loan,
                    "brand" to currentParams.brandInfo.toMapValue(),
                    "items" to currentParams.items,
                    "showItems" to "allcar",
                    "showBrand" to true,
                    "showPayAccount" to true,
                    "showCustomerSource" to true,
                    "showSaletype" to true,
                    "showChuru" to true,
                    "showReports" to true,
                    "showHechePersons" to true,
                    "event" to eventName,
                    "callbackId" to eventName,
                    "carType" to billList.value.resolveCarType(),
                    "bookId" to currentBookId
                )
            )
        } catch (e: Exception) {
            // On any failure the spinner is hidden and no navigation happens; the error is not
            // shown to the user.
            Uni.hideLoading()
        }
    }
}

/**
 * 根据编辑字段打开对应日期选择器。
 */
internal fun CashbookStatisticsAllPanelOpenDatePickerBothByField(
    params: MutableState<AllQueryParams>,
    tempStartDateStr: MutableState<String>,
    tempEndDateStr: MutableState<String>,
    editingDateFieldType: MutableIntState,
    showDatePicker: MutableState<Boolean>,
    fieldType: Int
) {
    // Today's date in the picker's text format, passed to both bound resolutions below.
    val today = LocalDate.now().format(dateFormatter)
    // Both bounds are filled even when only one field is being edited, because the picker edits
    // the start and end as a pair.
    tempStartDateStr.value = resolveDateTextForPicker(params.value.startDate, false, today)
    tempEndDateStr.value = resolveDateTextForPicker(params.value.endDate, true, today)
    // Only 1 selects the second field; any other fieldType, such as 2, maps to 0.
    editingDateFieldType.intValue = if (fieldType == 1) 1 else 0
    Uni.hideKeyboard()
    showDatePicker.value = true
}

/**
 * Handles confirmation of the range picker. The picker always closes, and a load runs only when
 * the range differs from the current one.
 */
internal fun cashbookStatisticsAllPanelOnDatePickerBothConfirm(
  scope: CoroutineScope,
  datePickerVisible: MutableState<Boolean>,
  params: MutableState<AllQueryParams>,
  source: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  condition: MutableState<AllCondition>,
  summaryData: MutableState<StatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  lastPage: MutableState<Boolean>,
  result: DatePickerBothResult,
) {
  // The picker is hidden before the equality check, so it also closes when the range is unchanged.
  datePickerVisible.value = false
  if (params.value.startDate == result.startDate && params.value.endDate == result.endDate) return
  cashbookStatisticsAllPanelEditParams(params) {
    // Confirming a range always sets the date type to this fixed value, whatever it was before.
    it.dateType = "收车日期"
    it.startDate = result.startDate
    it.endDate = result.endDate
    // A new range restarts paging at the first page before the load.
    it.pageIndex = 1
  }
  scope.launch {
    loadFirstPage(source, loading, loadingMore, refreshing, pageNum, params, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
  }
}

/**
 * Applies one typed bound of the cost range. It validates the text, keeps start no greater than
 * end, resets paging and reloads.
 */
private fun cashbookStatisticsAllPanelCommitPrice(
  scope: CoroutineScope,
  params: MutableState<AllQueryParams>,
  source: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  condition: MutableState<AllCondition>,
  summaryData: MutableState<StatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  lastPage: MutableState<Boolean>,
  isMinimum: Boolean,
  input: String,
) {
  // The text is normalized first, so both the validation and the stored value use the normalized
  // form.
  val next = normalizePriceInput(input)
  // Rejected input shows a toast and leaves params and the list untouched.
  if (!isValidPriceInput(next)) {
    Uni.showToast("请输入正确金额")
    return
  }
  // Only the bound being edited is replaced; the other keeps its current value.
  var newStartPrice = if (isMinimum) next else params.value.startPrice
  var newEndPrice = if (isMinimum) params.value.endPrice else next
  // A bound that is blank or not numeric parses to null, which skips the swap and leaves an
  // open-ended range as typed.
  val min = newStartPrice.toDoubleOrNull()
  val max = newEndPrice.toDoubleOrNull()
  // Keep the range ordered: swap when the minimum exceeds the maximum.
  if (min != null && max != null && min > max) {
    // Example: the end is "500" and a minimum of "800" is entered, so the stored start becomes
    // "500" and the end becomes "800".
    val tmp = newStartPrice
    newStartPrice = newEndPrice
    newEndPrice = tmp
  }
  cashbookStatisticsAllPanelEditParams(params) {
    it.startPrice = newStartPrice
    it.endPrice = newEndPrice
    it.pageIndex = 1
  }
  scope.launch {
    loadFirstPage(source, loading, loadingMore, refreshing, pageNum, params, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
  }
}

/**
 * Opens input for one bound of the cost range. It uses the custom numeric keyboard when a
 * controller is given and otherwise an editable modal; both commit through the same price handler.
 */
internal fun cashbookStatisticsAllPanelOpenPriceKeyboard(
  controller: KeyboardCustomController?,
  params: MutableState<AllQueryParams>,
  scope: CoroutineScope,
  source: SmoothPagedListDataSource<Bill>,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  condition: MutableState<AllCondition>,
  summaryData: MutableState<StatStatisticsSummaryData>,
  billList: MutableState<List<Bill>>,
  lastPage: MutableState<Boolean>,
  isMinimum: Boolean,
) {
  // The same title is also the keyboard's cancel text.
  val title = if (isMinimum) "车辆成本最小值" else "车辆成本最大值"
  val old = params.value
  // The current value of the edited bound prefills the input.
  val value = if (isMinimum) old.startPrice else old.endPrice
  // The custom keyboard is preferred whenever a controller exists.
  if (controller != null) {
    controller.open(
      KeyboardCustomOptions(
        type = KeyboardCustomPanelType.NUMX,
        inputType = KeyboardCustomInputType.DIGIT,
        title = title,
        defaultValue = value,
        placeholder = "请输入金额",
        maxlength = 10,
        cancelText = title,
        valueColor = Color(0xFFC40000),
        unit = "元",
        onConfirm = { content ->
          cashbookStatisticsAllPanelCommitPrice(scope, params, source, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage, isMinimum, content)
        },
      ),
    )
    // Returning here keeps the modal from also opening after the keyboard.
    return
  }
  // Fallback when no keyboard controller is available; it uses the same 10-character limit.
  Uni.showModal(
    title = title,
    content = value,
    editable = true,
    placeholderText = "请输入金额",
    maxLength = 10,
  ) { result: UniShowModalResult ->
    if (result.confirm) {
      // Only a confirmed modal commits its content; cancelling leaves the range unchanged.
      cashbookStatisticsAllPanelCommitPrice(scope, params, source, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage, isMinimum, result.content)
    }
  }
}
