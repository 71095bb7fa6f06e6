/*
 * Handles the stock list's filter controls: opening the filter page and applying its answer,
 * picking the date type, and picking a date range. Every handler changes the shared
 * StockFilterParams inside stockFilterEditParams, resets pageIndex to 1, then calls
 * stockFilterTriggerReload with refreshTokenState. The range picker works in two steps:
 * openDatePickerBothByField seeds the date type, start, end and edited field into Compose states,
 * and onDatePickerBothConfirm reads those states back when the picker confirms. Year-month date
 * types are stored in the in-use date fields rather than startDate and endDate.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order matters: onDateTypeClick uses the position of the current type as the picker's selected
 * index, and an unmatched type falls back to index 0, the first label.
 */
private val stockDateTypeOptions = listOf("收车日期", "上牌日期")

/**
 * Loads the person list first and navigates only if that load succeeds. The page gets the current
 * params as preselections along with the option lists, and its answer arrives through the event
 * handler registered below.
 */
internal fun onFilterClick(scope: CoroutineScope, params: StockFilterParams, carType: String, refreshTokenState: MutableIntState, onNavigate: (String, Map<String, Any>) -> Unit) {
    scope.launch {
        // The finally block removes the loading overlay whether the load succeeds, fails or is
        // cancelled.
        Uni.showLoading(timeout = 5000L)
        val hechePersons = try {
            withContext(Dispatchers.IO) { stockFilterHechePersonList() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops. Only other exceptions become the
            // retry toast, and they end the launch without navigating.
            throw e
        } catch (e: Exception) {
            Uni.showFailToast("加载失败，请重试")
            return@launch
        } finally {
            Uni.hideLoading()
        }
        val conditions = bookStockBillService.getStockCondition()
        // The millisecond timestamp gives each opening of the page its own event name to listen
        // on.
        val callbackId = "stock_filter_cb_${System.currentTimeMillis()}"
        // The filter page hands its selection back through a one-shot event keyed by callbackId.
        var callbackRef = ""

        // The handler reads callbackRef when it runs. By then the registration below has assigned
        // it, so the handler can unregister itself after one answer.
        val handler: (Any?) -> Unit = { data ->
            val map = stockFilterAsMap(data).orEmpty()
            stockFilterEditParams(refreshTokenState) { p ->
                map["filters"]?.let { p.filters = stockFilterAsStringList(it) }
                // Each key overwrites its field only when it is present with a non-null value.
                // Missing keys keep the previous selection.
                map["getcarChannels"]?.let { p.getcarChannels = stockFilterAsStringList(it) }
                map["carLabels"]?.let { p.carLabels = stockFilterAsStringList(it) }
                map["carports"]?.let { p.carports = stockFilterAsStringList(it) }
                map["payAccounts"]?.let { p.payAccounts = stockFilterAsStringList(it) }
                // saletype is a single value, so its string form is stored rather than a list.
                map["saletype"]?.let { p.saletype = it.toString() }
                map["loan"]?.let { p.loan = stockFilterAsStringList(it) }
                map["churus"]?.let { p.churus = stockFilterAsStringList(it) }
                map["items"]?.let { p.items = stockFilterAsStringList(it) }
                map["reports"]?.let { p.reports = stockFilterAsStringList(it) }
                map["links"]?.let { p.links = stockFilterToLinkBookFilterRefList(it) }
                map["kaipiaos"]?.let { p.kaipiaos = stockFilterAsStringList(it) }
                // A blank carBrandId means the brand was cleared: the label becomes the all option
                // and brandInfo resets to a default BrandFilterInfo. Otherwise brand and series
                // are joined and trimmed, so brand "A" with an empty series gives "A".
                stockFilterToBrandFilterInfo(map["brand"])?.let { info ->
                    if (info.carBrandId.isNotBlank()) {
                        p.brand = "${info.brand} ${info.series}".trim()
                        p.brandInfo = info
                    } else {
                        p.brand = "全部"
                        p.brandInfo = BrandFilterInfo()
                    }
                }
                // containsKey is used rather than let, so an explicit null under hechePersons
                // still replaces the list and reaches the converter as null.
                if (map.containsKey("hechePersons")) p.hechePersons = stockFilterToPersonFilterRefList(map["hechePersons"])
                // Any change from the filter page restarts paging at the first page.
                p.pageIndex = 1
            }
            stockFilterTriggerReload(refreshTokenState)
            EventUtil.off(callbackId, callbackRef)
        }
        callbackRef = EventUtil.on(callbackId, handler)
        // Option lists the page is not given here are passed empty. Filter and loan options come
        // from getStockCondition, and each person is reduced to name, userId and portrait.
        stockFilterOpenFilterRoute(onNavigate, "pages/book/common/search_filter/search_filter", mapOf(
            "title" to "筛选",
            "carportList" to emptyList<String>(),
            "carportList2" to emptyList<String>(),
            "filterList" to conditions.filter,
            "getcarChannelList" to emptyList<String>(),
            "getcarChannelList2" to emptyList<String>(),
            "carLabelList" to emptyList<String>(),
            "carLabelList2" to emptyList<String>(),
            "payAccountList2" to emptyList<String>(),
            "loanList" to conditions.loan,
            "carports" to params.carports,
            "filters" to params.filters,
            "getcarChannels" to params.getcarChannels,
            "customerSources" to emptyList<String>(),
            "links" to params.links.map { it.toMapValue() },
            "kaipiaos" to params.kaipiaos,
            "hechePersons" to params.hechePersons.map { it.toMapValue() },
            "hechePersonList" to hechePersons.map {
                mapOf(
                    "name" to it.name,
                    "userId" to it.userId,
                    "portrait" to it.portrait,
                )
            },
            "carLabels" to params.carLabels,
            "payAccounts" to params.payAccounts,
            "churus" to params.churus,
            "saletype" to params.saletype,
            "loan" to params.loan,
            "reports" to params.reports,
            "brand" to params.brandInfo.toMapValue(),
            "items" to params.items,
            "showItems" to "stock",
            "showBrand" to true,
            "showSaletype" to true,
            "showChuru" to true,
            "showReports" to true,
            "showHechePersons" to true,
            "callbackId" to callbackId,
            "bookId" to bookManagerService.currentBookId,
            "carType" to carType,
        ))
    }
}

/**
 * Opens a single-column picker over the two date types. Confirming edits and reloads only when the
 * chosen label differs from the type resolved at confirm time, so picking the current type again
 * does nothing.
 */
internal fun onDateTypeClick(params: StockFilterParams, pickerOpener: (LabelPickerOptions) -> Unit, refreshTokenState: MutableIntState) {
    val resolved = stockFilterResolveDateType(params.dateType)
    val index = stockDateTypeOptions.indexOf(resolved).coerceAtLeast(0)
    pickerOpener(LabelPickerOptions(
        data = stockDateTypeOptions.map { PickerItem(it, it) },
        value = listOf(index),
        onConfirm = { res ->
            val selected = res.label
            if (stockFilterResolveDateType(params.dateType) != selected) {
                stockFilterEditParams(refreshTokenState) { p ->
                    p.dateType = selected
                    p.pageIndex = 1
                }
                stockFilterTriggerReload(refreshTokenState)
            }
        },
    ))
}

/**
 * Applies a range confirmed in the picker. fieldIndexState, set when the picker opened, chooses
 * the branch: at 1 the stored start is kept or cleared against the new end; otherwise the end may
 * be rebuilt from the new start.
 */
internal fun onDatePickerBothConfirm(params: StockFilterParams, startDateState: MutableState<String>, endDateState: MutableState<String>, fieldIndexState: MutableIntState, refreshTokenState: MutableIntState, result: DatePickerBothResult) {
    val selected = stockFilterResolveDateType(result.dateType)
    // Each picker text is resolved against the value seeded into its state when the picker opened.
    var startDate = stockFilterResolveDateTextForPicker(result.startDate, startDateState.value)
    var endDate = stockFilterResolveDateTextForPicker(result.endDate, endDateState.value)
    val isYearMonth = stockFilterIsYearMonthDateType(selected)
    // Year-month types keep only the year and month of both ends.
    if (isYearMonth) {
        startDate = stockFilterToYearMonthText(startDate)
        endDate = stockFilterToYearMonthText(endDate)
    }
    if (fieldIndexState.intValue == 1) {
        // The stored start is normalized to dashes, so the placeholder ----/--/-- becomes
        // ---------- and fails the contains check below.
        val paramsStartDate = (if (isYearMonth) params.startInuseDate else params.startDate).trim().replace("/", "-")
        if (paramsStartDate.isNotBlank() && !paramsStartDate.contains("----")) {
            val compareStart = stockFilterGetComparableDateText(paramsStartDate, selected)
            val compareEnd = stockFilterGetComparableDateText(endDate, selected)
            // When checkDate returns false for the stored start and the new end, the stored start
            // is kept. When it returns true, the start becomes the unset placeholder.
            startDate = if (!DateUtils.checkDate(compareStart, compareEnd)) {
                if (isYearMonth) stockFilterToYearMonthText(paramsStartDate) else paramsStartDate
            } else {
                if (isYearMonth) "----/--" else "----/--/--"
            }
        } else {
            // With no usable stored start, the start shows the unset placeholder.
            startDate = if (isYearMonth) "----/--" else "----/--/--"
        }
    } else {
        val compareStart = stockFilterGetComparableDateText(startDate, selected)
        val compareEnd = stockFilterGetComparableDateText(endDate, selected)
        // When checkDate returns true, the end is rebuilt from the start by
        // stockFilterBuildRangeEndDateByType for the selected type.
        if (DateUtils.checkDate(compareStart, compareEnd)) {
            endDate = stockFilterBuildRangeEndDateByType(startDate, selected)
        }
    }
    stockFilterEditParams(refreshTokenState) { p ->
        p.dateType = selected
        if (isYearMonth) {
            p.startInuseDate = startDate
            p.endInuseDate = endDate
        } else {
            p.startDate = startDate
            p.endDate = endDate
        }
        p.pageIndex = 1
    }
    stockFilterTriggerReload(refreshTokenState)
}

/**
 * Seeds the shared picker states from the current params and opens the range picker focused on one
 * field. The confirm callback reuses those same states.
 */
internal fun openDatePickerBothByField(params: StockFilterParams, pickerOpener: (DatePickerBothConfig) -> Unit, dateTypeState: MutableState<String>, startDateState: MutableState<String>, endDateState: MutableState<String>, fieldIndexState: MutableIntState, refreshTokenState: MutableIntState, fieldIndex: Int) {
    val dateType = stockFilterResolveDateType(params.dateType)
    // The fallback is today's formatted date, cut to year and month for year-month types. It is
    // passed to the resolver along with each displayed date.
    val fallbackDateText = if (stockFilterIsYearMonthDateType(dateType)) {
        DateUtils.getDateYearMonth(DateUtils.formatDate(Date()))
    } else {
        DateUtils.formatDate(Date())
    }
    var startDate = stockFilterResolveDateTextForPicker(getDisplayStartDate(params), fallbackDateText)
    var endDate = stockFilterResolveDateTextForPicker(getDisplayEndDate(params), fallbackDateText)
    val compareStart = stockFilterGetComparableDateText(startDate, dateType)
    val compareEnd = stockFilterGetComparableDateText(endDate, dateType)
    // When checkDate returns true for the pair, the side not being edited is rebuilt from the
    // other. For field 1 the start is rebuilt from the end; otherwise the end is rebuilt from the
    // start.
    if (DateUtils.checkDate(compareStart, compareEnd)) {
        if (fieldIndex == 1) {
            startDate = stockFilterBuildRangeStartDateByType(endDate, dateType)
        } else {
            endDate = stockFilterBuildRangeEndDateByType(startDate, dateType)
        }
    }
    // These states must be written before the picker opens, because onDatePickerBothConfirm reads
    // them back as fallbacks and as its branch selector.
    dateTypeState.value = dateType
    startDateState.value = startDate
    endDateState.value = endDate
    // Any field index other than 1 is stored as 0.
    fieldIndexState.intValue = if (fieldIndex == 1) 1 else 0
    Uni.hideKeyboard()
    // Selectable years run from 1999 to the year after the current one, and cancelling does
    // nothing.
    pickerOpener(DatePickerBothConfig(
        stockDateTypeOptions,
        stockDateTypeConfigList,
        dateType,
        1999,
        Calendar.getInstance().get(Calendar.YEAR) + 1,
        startDate,
        endDate,
        fieldIndexState.intValue,
        false,
        { onDatePickerBothConfirm(params, startDateState, endDateState, fieldIndexState, refreshTokenState, it) },
        {},
    ))
}
