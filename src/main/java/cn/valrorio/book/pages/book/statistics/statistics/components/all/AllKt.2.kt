package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies the picked date range and reloads the first page.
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
  cashbookStatisticsAllPanelSetFlag(datePickerVisible, false)
  // The picker is hidden before this check, so confirming an unchanged range closes it without
  // reloading.
  if (cashbookStatisticsAllPanelParams(params).startDate == result.startDate && cashbookStatisticsAllPanelParams(params).endDate == result.endDate) return
  cashbookStatisticsAllPanelEditParams(params) {
    // Choosing a range also switches the date filter to this date type, whatever it was before.
    it.dateType = "收车日期"
    it.startDate = result.startDate
    it.endDate = result.endDate
    // Resets to the first page so the reload replaces the list instead of continuing from an old
    // page index.
    it.pageIndex = 1
  }
  scope.launch {
    cashbookStatisticsAllPanelLoadFirstPage(source, loading, loadingMore, refreshing, pageNum, params, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
  }
}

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
  val next = normalizePriceInput(input)
  // Invalid input only shows a toast: params stay unchanged and nothing reloads.
  if (!isValidPriceInput(next)) {
    Uni.showToast("请输入正确金额")
    return
  }
  var newStartPrice = if (isMinimum) next else cashbookStatisticsAllPanelParams(params).startPrice
  var newEndPrice = if (isMinimum) cashbookStatisticsAllPanelParams(params).endPrice else next
  // If either bound doesn't parse as a number, the values are stored as given and never swapped.
  // Example: max "300", then min "800" is entered, so start becomes "300" and end "800".
  val min = newStartPrice.toDoubleOrNull()
  val max = newEndPrice.toDoubleOrNull()
  // Keep the range ordered: swap when the minimum exceeds the maximum.
  if (min != null && max != null && min > max) {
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
    cashbookStatisticsAllPanelLoadFirstPage(source, loading, loadingMore, refreshing, pageNum, params, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
  }
}

/**
 * The same title also serves as the keyboard's cancel text.
 */
private fun cashbookStatisticsAllPanelOpenPriceKeyboard(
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
  val title = if (isMinimum) "车辆成本最小值" else "车辆成本最大值"
  val old = cashbookStatisticsAllPanelParams(params)
  val value = if (isMinimum) old.startPrice else old.endPrice
  // The custom keyboard is used when a controller exists. The system modal is only the fallback.
  if (controller != null) {
    controller.open(
      KeyboardCustomOptions(
        panelType = KeyboardCustomPanelType.NUMX,
        inputType = KeyboardCustomInputType.DIGIT,
        title = title,
        value = value,
        placeholder = "请输入金额",
        maxLength = 10,
        cancelText = title,
        cancelColor = Color(0xFFC40000),
        maskCurrency = "元",
        showSpace = true,
        showShift = true,
        callback = { content ->
          cashbookStatisticsAllPanelCommitPrice(scope, params, source, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage, isMinimum, content)
        },
      ),
    )
    // Returning here keeps the modal from opening as well.
    return
  }
  Uni.showModal(
    title = title,
    content = value,
    editable = true,
    placeholder = "请输入金额",
    maxlength = 10,
  ) { result: UniShowModalResult ->
    if (result.confirm) {
      cashbookStatisticsAllPanelCommitPrice(scope, params, source, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage, isMinimum, result.content)
    }
  }
}
