package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.DatePickerSingleResult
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

// Date and price handlers of the history panel that update the query parameters and start a
// first-page reload, plus the price keyboard or modal that feeds them.

internal fun onDatePickerSingleConfirm(
    scope: CoroutineScope,
    panelDateDialogShown: MutableState<Boolean>,
    panelParams: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    panelLoading: MutableState<Boolean>,
    panelLoadingMore: MutableState<Boolean>,
    panelRefreshing: MutableState<Boolean>,
    panelPageNum: MutableIntState,
    panelCondition: MutableState<HistoryCondition>,
    panelSummaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    panelBillList: MutableState<List<Bill>>,
    panelLastPage: MutableState<Boolean>,
    result: DatePickerSingleResult
) {
    // Close the dialog before any early return, so it closes even when the picked date is rejected
    // or unchanged.
    setDialogShown(panelDateDialogShown, false)
    val normalized = result.date.normalizeDateForPicker()
    // A blank result means the date could not be normalized, so the params are left untouched.
    if (normalized.isBlank()) return
    val current = panelParams(panelParams)
    // The same single day is already the whole range, so skip the reload and its request.
    if (current.startDate == normalized && current.endDate == normalized) return
    editParams(panelParams) {
        it.startDate = normalized
        it.endDate = normalized
        // A changed filter restarts paging from the first page.
        it.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(
            smoothList,
            panelLoading,
            panelLoadingMore,
            panelRefreshing,
            panelPageNum,
            panelParams,
            panelCondition,
            panelSummaryData,
            panelBillList,
            panelLastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * Validates one edited price bound, keeps min ≤ max, then reloads the first page.
 */
private fun commitPrice(
    scope: CoroutineScope,
    panelParams: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    panelLoading: MutableState<Boolean>,
    panelLoadingMore: MutableState<Boolean>,
    panelRefreshing: MutableState<Boolean>,
    panelPageNum: MutableIntState,
    panelCondition: MutableState<HistoryCondition>,
    panelSummaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    panelBillList: MutableState<List<Bill>>,
    panelLastPage: MutableState<Boolean>,
    isStart: Boolean,
    raw: String
) {
    val value = normalizePriceInput(raw)
    val validValue = isValidPriceInput(value)
    // Invalid input shows a toast and leaves the params and list as they were.
    if (!validValue) { Uni.showToast("请输入正确金额"); return }
    // Only the edited bound takes the new value. The other bound is read back from the current
    // params, so the range is always rebuilt from both sides.
    var start = if (isStart) value else panelParams(panelParams).startPrice
    var end = if (isStart) panelParams(panelParams).endPrice else value
    // Swap only when both bounds parse as numbers, so an empty or non-numeric bound never triggers
    // it. For example, entering a minimum of "500" while the maximum is "200" stores start "200"
    // and end "500".
    val sValue = start.toDoubleOrNull()
    val eValue = end.toDoubleOrNull()
    // Keep the range ordered: swap when the minimum exceeds the maximum.
    if (sValue != null && eValue != null && sValue > eValue) {
        run { val t = start; start = end; end = t }
    }
    editParams(panelParams) {
        it.startPrice = start
        it.endPrice = end
        // Reset paging because the price range changed.
        it.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(
            smoothList,
            panelLoading,
            panelLoadingMore,
            panelRefreshing,
            panelPageNum,
            panelParams,
            panelCondition,
            panelSummaryData,
            panelBillList,
            panelLastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * Prefers the custom keyboard. Without a controller it falls back to an editable modal with the
 * same 10-character limit.
 */
private fun openPriceKeyboard(
    keyboardController: KeyboardCustomController?,
    panelParams: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    panelLoading: MutableState<Boolean>,
    panelLoadingMore: MutableState<Boolean>,
    panelRefreshing: MutableState<Boolean>,
    panelPageNum: MutableIntState,
    panelCondition: MutableState<HistoryCondition>,
    panelSummaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    panelBillList: MutableState<List<Bill>>,
    panelLastPage: MutableState<Boolean>,
    isStart: Boolean
) {
    val title = if (isStart) "车辆成本最小值" else "车辆成本最大值"
    val params = panelParams(panelParams)
    val currentValue = if (isStart) params.startPrice else params.endPrice
    if (keyboardController != null) {
        keyboardController.open(
            KeyboardCustomOptions(
                panelType = KeyboardCustomPanelType.NUMX,
                inputType = KeyboardCustomInputType.DIGIT,
                title = title,
                label = title,
                content = currentValue,
                placeholder = "请输入金额",
                maxLength = 10,
                confirmColor = Color(0xFFC40000),
                unit = "元",
                allowNegative = false,
                autoFocus = true,
                shouldAutoDismissAfterSubmit = true,
                showCancel = false,
                onSubmit = { value ->
                    commitPrice(
                        scope, panelParams, smoothList, panelLoading, panelLoadingMore, panelRefreshing, panelPageNum,
                        panelCondition, panelSummaryData, panelBillList, panelLastPage, isStart, value
                    )
                }
            )
        )
        // Return here so the modal fallback is never shown alongside the custom keyboard.
        return
    }
    Uni.showModal(
        title = title,
        content = currentValue,
        editable = true,
        placeholderText = "请输入金额",
        maxLength = 10,
        success = { res: UniShowModalResult ->
            if (res.confirm) {
                // Runs only on confirm. Modal text goes through the same validation and swap as
                // keyboard input.
                commitPrice(
                    scope, panelParams, smoothList, panelLoading, panelLoadingMore, panelRefreshing, panelPageNum,
                    panelCondition, panelSummaryData, panelBillList, panelLastPage, isStart, res.content
                )
            }
        }
    )
}
