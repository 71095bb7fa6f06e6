package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.Uni
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preselection is by position in this list, so reordering it changes which option is checked by
 * default.
 */
private val soldDateTypeOptions = listOf("销售日期", "收车日期", "上牌日期")

private fun localSoldFilterOnFilterClick(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    condition: SoldCondition,
    event: String,
    carType: String,
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>,
) {
    scope.launch {
        Uni.showLoading()
        // Selector data is loaded off the main thread while the loading indicator is shown.
        // Navigation waits until it has returned.
        val del = withContext(Dispatchers.IO) {
            localSoldFilterOnFilterClickResult(activeBookId, activeParams)
        }
        Uni.hideLoading()
        // A non-empty loan list from the loaded data replaces the one in condition. An empty one
        // falls back to condition.loan.
        val loanSource = if (del.third.isNotEmpty()) del.third else condition.loan
        onNavigate(
            "pages/book/common/search_filter/search_filter",
            mapOf(
                "title" to "筛选",
                "carportList" to condition.carport,
                "carportList2" to del.first.carport,
                "filterList" to condition.filter,
                "getcarChannelList" to condition.getcarChannel,
                "getcarChannelList2" to del.first.getcarChannel,
                "customerSourcesList" to condition.customerSource,
                "customerSourcesList2" to del.first.customerSource,
                "carLabelList" to condition.carLabel,
                "carLabelList2" to del.first.carLabel,
                "payAccountList2" to del.first.payAccounts,
                "loanList" to loanSource,
                "carports" to localSoldFilterParams(activeParams).carports,
                "filters" to localSoldFilterParams(activeParams).filters,
                "getcarChannels" to localSoldFilterParams(activeParams).getcarChannels,
                "customerSources" to localSoldFilterParams(activeParams).customerSources,
                "links" to localSoldFilterParams(activeParams).links.map { it.toMapValue() },
                "kaipiaos" to localSoldFilterParams(activeParams).kaipiaos,
                "hechePersons" to localSoldFilterParams(activeParams).hechePersons.map { it.toMapValue() },
                "hechePersonList" to del.second.map { linkUser ->
                    mapOf(
                        "name" to linkUser.name,
                        "userId" to linkUser.userId,
                        "portrait" to linkUser.portrait,
                    )
                },
                "carLabels" to localSoldFilterParams(activeParams).carLabels,
                "payAccounts" to localSoldFilterParams(activeParams).payAccounts,
                "churus" to localSoldFilterParams(activeParams).churus,
                "saletype" to localSoldFilterParams(activeParams).saletype,
                "loan" to localSoldFilterParams(activeParams).loan,
                "reports" to localSoldFilterParams(activeParams).reports,
                "brand" to localSoldFilterParams(activeParams).brandInfo.toMapValue(),
                "items" to localSoldFilterParams(activeParams).items,
                "showItems" to "sold",
                "showBrand" to true,
                "showCustomerSource" to true,
                "showSaletype" to true,
                "showChuru" to true,
                "showReports" to true,
                "showHechePersons" to true,
                "event" to event,
                "callbackId" to event,
                "carType" to carType,
            )
        )
    }
}

private fun localSoldFilterOnDateTypeClick(
    pickerOpener: (LabelPickerOptions) -> Unit,
    activeParams: MutableState<SoldFilterParams>,
    onChanged: (SoldFilterParams) -> Unit,
    onFinished: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    dateTypeState: MutableState<String>,
) {
    val list = soldDateTypeOptions
    // An unrecognised stored type gives -1 from indexOf, which is raised to 0 so the first option
    // is preselected.
    val selected = list.indexOf(resolveDateType(localSoldFilterParams(activeParams).dateType)).coerceAtLeast(0)
    pickerOpener(
        LabelPickerOptions(
            items = list.map { PickerItem(it, it) },
            defaultChecked = listOf(selected),
            onResult = onResult@{ result ->
                val selectedDateType = result.label
                // Choosing the date type that is already active returns without committing, so
                // onChanged and onFinished are not fired for a no-op.
                if (resolveDateType(localSoldFilterParams(activeParams).dateType) == selectedDateType) {
                    return@onResult
                }
                localSoldFilterCommitParams(
                    onChanged,
                    onFinished,
                    onDismiss,
                    activeParams,
                    dateTypeState,
                    localSoldFilterParams(activeParams).copy(dateType = selectedDateType),
                    true,
                )
            }
        )
    )
}

private fun localSoldFilterOnDatePickerBothConfirm(
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    selectionState: MutableIntState,
    paramsState: MutableState<SoldFilterParams>,
    onChanged: (SoldFilterParams) -> Unit,
    onFinished: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    dateTypeState: MutableState<String>,
    result: DatePickerBothResult,
) {
    val currentDateType = resolveDateType(result.dateType)
    // The picker result is preferred, and the values last written to the picker state are passed
    // as the fallback.
    var startDate = resolveDateTextForPicker(result.startDate, localSoldFilterStartDateState(startDateState))
    var endDate = resolveDateTextForPicker(result.endDate, localSoldFilterEndDateState(endDateState))

    val isYearMonthDate = isYearMonthDateType(currentDateType)
    // Month-granular date types keep only year and month on both bounds, so the check below
    // compares months and the result is stored in startMonth/endMonth instead of
    // startDate/endDate.
    if (isYearMonthDate) {
        startDate = toYearMonthText(startDate)
        endDate = toYearMonthText(endDate)
    }

    // When the pair fails the date check, rebuild the bound that was not being edited
    val startComparable = getComparableDateText(startDate, currentDateType)
    val endComparable = getComparableDateText(endDate, currentDateType)
    // True from checkDate means the pair fails the check, so one bound is rebuilt from the other
    // before anything is committed.
    if (DateUtils.checkDate(startComparable, endComparable)) {
        // Selection index 1 means the end bound was being edited, so the end is kept and the start
        // is rebuilt from it. Any other index keeps the start and rebuilds the end.
        if (localSoldFilterSelectionIndex(selectionState) == 1) {
            startDate = buildRangeStartDateByType(endDate, currentDateType)
        } else {
            endDate = buildRangeEndDateByType(startDate, currentDateType)
        }
    }

    localSoldFilterCommitParams(
        onChanged,
        onFinished,
        onDismiss,
        paramsState,
        dateTypeState,
        if (isYearMonthDate) {
            localSoldFilterParams(paramsState).copy(
                dateType = currentDateType,
                startMonth = startDate,
                endMonth = endDate,
            )
        } else {
            localSoldFilterParams(paramsState).copy(
                dateType = currentDateType,
                startDate = startDate,
                endDate = endDate,
            )
        },
        true,
    )
}

private fun localSoldFilterOpenDatePickerBothByField(
    onOpenConfig: (DatePickerBothConfig) -> Unit,
    paramsState: MutableState<SoldFilterParams>,
    pickerDateType: MutableState<String>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    selectionState: MutableIntState,
    onChanged: (SoldFilterParams) -> Unit,
    onFinished: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    dateTypeState: MutableState<String>,
    index: Int,
) {
    val currentDateType = resolveDateType(localSoldFilterParams(paramsState).dateType)
    // Today is the fallback for either bound, cut to year-month when the stored date type is
    // month-granular.
    val defaultDate = if (isYearMonthDateType(currentDateType)) {
        DateUtils.getDateYearMonth(DateUtils.formatDate(Date()))
    } else {
        DateUtils.formatDate(Date())
    }

    var startDate = resolveDateTextForPicker(getDisplayStartDate(localSoldFilterParams(paramsState)), defaultDate)
    var endDate = resolveDateTextForPicker(getDisplayEndDate(localSoldFilterParams(paramsState)), defaultDate)

    val startComparable = getComparableDateText(startDate, currentDateType)
    val endComparable = getComparableDateText(endDate, currentDateType)
    // The same check runs before the picker opens, so a stored inverted range is corrected at open
    // time. Index 1 means the end field was tapped, so the end is kept.
    if (DateUtils.checkDate(startComparable, endComparable)) {
        if (index == 1) {
            startDate = buildRangeStartDateByType(endDate, currentDateType)
        } else {
            endDate = buildRangeEndDateByType(startDate, currentDateType)
        }
    }

    localSoldFilterSetDateType(pickerDateType, currentDateType)
    localSoldFilterSetStartDate(startDateState, startDate)
    localSoldFilterSetEndDate(endDateState, endDate)
    // Any index other than 1 is normalised to 0, the start field.
    localSoldFilterSetSelectionIndex(selectionState, if (index == 1) 1 else 0)
    // The selectable years run from 1999 through next year. The cancel callback does nothing, so
    // dismissing leaves the params unchanged.
    onOpenConfig(DatePickerBothConfig(
        soldDateTypeOptions,
        soldDateTypeConfigList,
        localSoldFilterDateTypeState(pickerDateType),
        1999,
        Calendar.getInstance().get(Calendar.YEAR) + 1,
        localSoldFilterStartDateState(startDateState),
        localSoldFilterEndDateState(endDateState),
        localSoldFilterSelectionIndex(selectionState),
        false,
        { result ->
            localSoldFilterOnDatePickerBothConfirm(
                startDateState = startDateState,
                endDateState = endDateState,
                selectionState = selectionState,
                paramsState = paramsState,
                onChanged = onChanged,
                onFinished = onFinished,
                onDismiss = onDismiss,
                dateTypeState = dateTypeState,
                result = result,
            )
        },
        {}
    ))
    // The keyboard is hidden after the picker config is handed over, so a focused text field does
    // not stay open under the picker.
    Uni.hideKeyboard()
}

private fun localSoldFilterOnProfitClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    event: String,
    activeParams: MutableState<SoldFilterParams>,
) {
    val values = listOf(
        "全部",
        "显示\"利润未分\"的车辆",
        "显示\"利润已分\"的车辆",
        "显示\"剩余未分配利润\">0的车辆",
        "显示\"剩余未分配利润\"=0的车辆",
        "显示\"剩余未分配利润\"<0的车辆",
        "把所有车辆改成\"利润已分\"状态",
    )
    onNavigate(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "利润分配",
            "list" to values,
            "value" to localSoldFilterParams(activeParams).profit.ifBlank { "全部" },
            "event" to event,
            "callbackId" to event,
        )
    )
}
