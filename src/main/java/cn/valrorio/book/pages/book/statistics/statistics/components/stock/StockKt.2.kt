package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Date-picker and price-input handlers of the stock statistics panel.
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

/**
 * Changing the date type restarts paging from the first page.
 */
fun cashbookStatisticsStockPanelOnDateTypeClickLambda81Lambda80(s: String, it: StockStatQueryParams) {
    it.dateType = s
    it.pageIndex = 1
}

private fun cashbookStatisticsStockPanelOpenDatePickerBothByField(
    paramsState: MutableState<StockStatQueryParams>,
    dateTypeTextState: MutableState<String>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    fieldIndexState: MutableIntState,
    showPickerState: MutableState<Boolean>,
    field: Int
) {
    val params = cashbookStatisticsStockPanelLambda28(paramsState)
    val resolvedDateType = resolvePickerDateType(params)
    val today = LocalDate.now()
    // For "上牌日期" the default range is the current month, e.g. in a 30-day month the days run from
    // 01 to 30 in yyyyMMdd form. Other types default to today for both ends.
    val defaultStart = if (resolvedDateType == "上牌日期") today.withDayOfMonth(1).format(dateFormatter) else today.format(dateFormatter)
    val defaultEnd = if (resolvedDateType == "上牌日期") today.withDayOfMonth(today.lengthOfMonth()).format(dateFormatter) else today.format(dateFormatter)

    // The confirm handler falls back to this text when the picker returns a blank date type.
    cashbookStatisticsStockPanelLambda59(dateTypeTextState, resolvedDateType)
    // "上牌日期" reads and writes the in-use date fields. Every other type uses startDate and endDate.
    val startSource = if (resolvedDateType == "上牌日期") cashbookStatisticsStockPanelLambda28(paramsState).startInuseDate else cashbookStatisticsStockPanelLambda28(paramsState).startDate
    cashbookStatisticsStockPanelLambda62(startDateState, resolveDateTextForPicker(startSource, false, defaultStart))
    val endSource = if (resolvedDateType == "上牌日期") cashbookStatisticsStockPanelLambda28(paramsState).endInuseDate else cashbookStatisticsStockPanelLambda28(paramsState).endDate
    cashbookStatisticsStockPanelLambda65(endDateState, resolveDateTextForPicker(endSource, true, defaultEnd))
    // Any field value other than 1 selects index 0.
    cashbookStatisticsStockPanelLambda68(fieldIndexState, if (field == 1) 1 else 0)
    Uni.hideKeyboard()
    cashbookStatisticsStockPanelLambda56(showPickerState, true)
}

fun cashbookStatisticsStockPanelOnDatePickerBothConfirm(
    scope: CoroutineScope,
    showPickerState: MutableState<Boolean>,
    dateTypeTextState: MutableState<String>,
    paramsState: MutableState<StockStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<StockStatCondition>,
    summaryDataState: MutableState<StockComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    result: DatePickerBothResult
) {
    // The picker is closed before the early returns below, so it also closes when nothing changed.
    cashbookStatisticsStockPanelLambda56(showPickerState, false)
    val targetDateType = if (result.dateType.isBlank()) cashbookStatisticsStockPanelLambda58(dateTypeTextState) else result.dateType
    if (targetDateType == "上牌日期") {
        // For "上牌日期" the stored values are the year-month text. The unchanged check compares those
        // converted values, not the raw picker dates.
        val start = toYearMonthText(result.startDate)
        val end = toYearMonthText(result.endDate)
        // Confirming the same type and range returns without reloading.
        if (cashbookStatisticsStockPanelLambda28(paramsState).dateType == targetDateType &&
            cashbookStatisticsStockPanelLambda28(paramsState).startInuseDate == start &&
            cashbookStatisticsStockPanelLambda28(paramsState).endInuseDate == end) return
        cashbookStatisticsStockPanelEditParams(paramsState) {
            it.dateType = targetDateType
            it.startInuseDate = start
            it.endInuseDate = end
            it.pageIndex = 1
        }
    } else {
        if (cashbookStatisticsStockPanelLambda28(paramsState).dateType == targetDateType &&
            cashbookStatisticsStockPanelLambda28(paramsState).startDate == result.startDate &&
            cashbookStatisticsStockPanelLambda28(paramsState).endDate == result.endDate) return
        cashbookStatisticsStockPanelEditParams(paramsState) {
            it.dateType = targetDateType
            it.startDate = result.startDate
            it.endDate = result.endDate
            it.pageIndex = 1
        }
    }
    // The first page is reloaded only when the params were edited above.
    scope.launch {
        cashbookStatisticsStockPanelLoadFirstPage(smoothList, loadingState, loadingMoreState, refreshingState, pageNumState, paramsState, conditionState, summaryDataState, billListState, lastPageState, LoadMode.DIALOG)
    }
}

private fun cashbookStatisticsStockPanelCommitPrice(
    scope: CoroutineScope,
    paramsState: MutableState<StockStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    pageNumState: MutableIntState,
    conditionState: MutableState<StockStatCondition>,
    summaryDataState: MutableState<StockComponentsStatStatisticsSummaryData>,
    billListState: MutableState<List<Bill>>,
    lastPageState: MutableState<Boolean>,
    isStartPrice: Boolean,
    priceInput: String
) {
    // Input is checked after normalizing. Invalid input shows a toast and leaves the params and
    // the list unchanged.
    val normalizedInput = normalizePriceInput(priceInput)
    if (!isValidPriceInput(normalizedInput)) {
        Uni.showToast("请输入正确金额")
        return
    }
    // Only the bound being edited takes the new input. The other bound keeps its stored value.
    var startPriceInput = if (isStartPrice) normalizedInput else cashbookStatisticsStockPanelLambda28(paramsState).startPrice
    var endPriceInput = if (isStartPrice) cashbookStatisticsStockPanelLambda28(paramsState).endPrice else normalizedInput
    // If either bound does not parse, it is null and the swap is skipped, so a one-sided range is
    // stored as entered. When both parse, the swap moves the text itself: entering a minimum of
    // 500 against a maximum of 300 stores 300 as the start and 500 as the end.
    val startPrice = startPriceInput.toDoubleOrNull()
    val endPrice = endPriceInput.toDoubleOrNull()
    // Keep the range ordered when the minimum exceeds the maximum.
    if (startPrice != null && endPrice != null && startPrice > endPrice) {
        val temp = startPriceInput
        startPriceInput = endPriceInput
        endPriceInput = temp
    }
    // Any price change restarts paging from page 1 and always reloads, even when the values are
    // the same.
    cashbookStatisticsStockPanelEditParams(paramsState) {
        it.startPrice = startPriceInput
        it.endPrice = endPriceInput
        it.pageIndex = 1
    }
    scope.launch {
        cashbookStatisticsStockPanelLoadFirstPage(smoothList, loadingState, loadingMoreState, refreshingState, pageNumState, paramsState, conditionState, summaryDataState, billListState, lastPageState, LoadMode.DIALOG)
    }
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
