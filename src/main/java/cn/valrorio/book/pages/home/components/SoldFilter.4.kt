package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 已售筛选：日期类型、日期范围与更多筛选条件。
 */
@Composable
fun SoldFilter(
    params: SoldFilterParams,
    carType: String = "1",
    onParamsChange: (SoldFilterParams) -> Unit,
    onPickerChange: (LabelPickerOptions) -> Unit,
    onDatePickerBothChange: (DatePickerBothConfig) -> Unit,
    onDatePickerBothClose: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val refreshCount = remember { mutableIntStateOf(0) }

    // remember has no keys, so these read params only on first composition.
    // openDatePickerBothByField refreshes them afterwards.
    val dateTypeState = remember { mutableStateOf(resolveDateType(params.dateType)) }
    val startDateState = remember { mutableStateOf(getDisplayStartDate(params)) }
    val endDateState = remember { mutableStateOf(getDisplayEndDate(params)) }
    val dateTypeRangeState = remember { mutableIntStateOf(0) }

    fun triggerReload() {
        // A fresh copy is handed out because editParams mutates the same params instance in place,
        // and the counter bump forces recomposition even though params itself was never
        // reassigned.
        onParamsChange(params.copy())
        refreshCount.intValue += 1
    }

    fun editParams(updater: SoldFilterParams.() -> Unit) {
        // Mutates params in place and triggers nothing on its own, so every edit must be followed
        // by triggerReload.
        params.updater()
    }

    // 打开筛选页
    fun onFilterClick() {
        scope.launch {
            Uni.showLoading(timeout = 5000L)
            val hechePersonList = try {
                withContext(Dispatchers.IO) {
                    loadHechePersonList()
                }
            } catch (e: CancellationException) {
                // Rethrown so leaving the composition cancels the load quietly instead of showing
                // the failure toast.
                throw e
            } catch (e: Exception) {
                Uni.showFailToast("加载失败，请重试")
                return@launch
            } finally {
                // Runs on success, failure and cancellation alike, so the loading overlay never
                // stays up.
                Uni.hideLoading()
            }
            val soldCondition = bookSoldBillService.soldCondition
            // The timestamp gives each opening its own event name. Two openings in the same
            // millisecond would share one name.
            val callbackId = "sold_filter_cb_${System.currentTimeMillis()}"
            // Declared before registration so the listener can capture it and unregister itself
            // once the result arrives.
            var sid = ""
            // 筛选页通过回调事件回传结果，处理完即注销监听
            sid = EventUtil.on(callbackId) { result ->
                val map = asMap(result) ?: emptyMap()
                editParams {
                    // Only keys present in the result overwrite a field. Absent keys keep their
                    // current values.
                    map["filters"]?.let { this.filters = asStringList(it) }
                    map["getcarChannels"]?.let { this.getcarChannels = asStringList(it) }
                    map["customerSources"]?.let { this.customerSources = asStringList(it) }
                    map["carLabels"]?.let { this.carLabels = asStringList(it) }
                    map["carports"]?.let { this.carports = asStringList(it) }
                    map["payAccounts"]?.let { this.payAccounts = asStringList(it) }
                    map["saletype"]?.let { this.saletype = it.toString() }
                    map["loan"]?.let { this.loan = asStringList(it) }
                    map["churus"]?.let { this.churus = asStringList(it) }
                    map["items"]?.let { this.items = asStringList(it) }
                    map["reports"]?.let { this.reports = asStringList(it) }
                    map["links"]?.let { this.links = toLinkBookFilterRefList(it) }
                    map["kaipiaos"]?.let { this.kaipiaos = asStringList(it) }
                    map["brand"]?.let {
                        val brandInfo = toBrandFilterInfo(it)
                        if (brandInfo != null) {
                            // A blank carBrandId means all brands, so the label resets to "全部" and
                            // the info to an empty BrandFilterInfo. A null conversion leaves both
                            // untouched.
                            if (brandInfo.carBrandId.isNotBlank()) {
                                // trim drops the trailing space when series is empty, so "X "
                                // becomes "X".
                                this.brand = "${brandInfo.brand} ${brandInfo.series}".trim()
                                this.brandInfo = brandInfo
                            } else {
                                this.brand = "全部"
                                this.brandInfo = BrandFilterInfo()
                            }
                        }
                    }
                    // containsKey rather than a null check, so an explicit null in the result
                    // still reaches the converter.
                    if (map.containsKey("hechePersons")) {
                        this.hechePersons = toPersonFilterRefList(map["hechePersons"])
                    }
                    // Any filter change restarts paging from the first page.
                    pageIndex = 1
                }
                triggerReload()
                EventUtil.off(callbackId, sid)
            }
            openFilterRoute(
                "pages/book/common/search_filter/search_filter",
                mapOf(
                    "title" to "筛选",
                    "carportList" to emptyList<Any>(),
                    "carportList2" to emptyList<Any>(),
                    "filterList" to soldCondition.filter,
                    "getcarChannelList" to emptyList<Any>(),
                    "getcarChannelList2" to emptyList<Any>(),
                    "customerSourcesList" to emptyList<Any>(),
                    "customerSourcesList2" to emptyList<Any>(),
                    "carLabelList" to emptyList<Any>(),
                    "carLabelList2" to emptyList<Any>(),
                    "payAccountList2" to emptyList<Any>(),
                    "loanList" to soldCondition.loan,
                    "carports" to params.carports,
                    "filters" to params.filters,
                    "getcarChannels" to params.getcarChannels,
                    "customerSources" to params.customerSources,
                    "links" to params.links.map { link -> link.toMapValue() },
                    "kaipiaos" to params.kaipiaos,
                    "hechePersons" to params.hechePersons.map { it.toMapValue() },
                    "hechePersonList" to hechePersonList.map { item ->
                        mapOf(
                            "name" to item.name,
                            "userId" to item.userId,
                            "portrait" to item.portrait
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
                    "showItems" to "sold",
                    "showBrand" to true,
                    "showCustomerSource" to true,
                    "showSaletype" to true,
                    "showChuru" to true,
                    "showReports" to true,
                    "showHechePersons" to true,
                    "callbackId" to callbackId,
                    "bookId" to bookManagerService.getCurrentBookId(),
                    "carType" to carType
                )
            )
        }
    }

    // 日期类型选择
    fun onDateTypeClick() {
        val dateTypeOptions = soldDateTypeOptions
        val currentDateType = resolveDateType(params.dateType)
        // An unrecognised date type selects the first option instead of index -1.
        val currentIndex = dateTypeOptions.indexOf(currentDateType).coerceAtLeast(0)
        onPickerChange(
            LabelPickerOptions(
                labels = dateTypeOptions.map { PickerItem(it, it) },
                indexs = listOf(currentIndex),
                onConfirm = { result ->
                    val newDateType = result.label
                    if (resolveDateType(params.dateType) != newDateType) {
                        editParams {
                            dateType = newDateType
                            pageIndex = 1
                        }
                        // Saved before reloading so the persisted selection matches the reloaded
                        // list.
                        bookSoldBillService.persistCurrentDateSelection()
                        triggerReload()
                    }
                }
            )
        )
    }

    fun onDatePickerBothConfirm(result: DatePickerBothResult) {
        val targetDateType = resolveDateType(result.dateType)
        var startValue = resolveDateTextForPicker(result.startDate, startDateState.value)
        var endValue = resolveDateTextForPicker(result.endDate, endDateState.value)
        if (isYearMonthDateType(targetDateType)) {
            startValue = toYearMonthText(startValue)
            endValue = toYearMonthText(endValue)
        }

        val comparableStart = getComparableDateText(startValue, targetDateType)
        val comparableEnd = getComparableDateText(endValue, targetDateType)
        val reverse = DateUtils.checkDate(comparableStart, comparableEnd)
        val sameDate = comparableStart == comparableEnd
        // When editing the start field (0), an end that is reversed or equal is rebuilt from the
        // start. When editing the end field (1), only a reversed range rebuilds the start, so
        // equal dates are kept.
        if (dateTypeRangeState.intValue == 0 && (reverse || sameDate)) {
            endValue = buildRangeEndDateByType(startValue, targetDateType)
        } else if (dateTypeRangeState.intValue == 1 && reverse) {
            startValue = buildRangeStartDateByType(endValue, targetDateType)
        }

        editParams {
            dateType = targetDateType
            // Year-month types write only the in-use pair, and other types write only startDate
            // and endDate. The other pair keeps its old value.
            if (isYearMonthDateType(targetDateType)) {
                startInuseDate = startValue
                endInuseDate = endValue
            } else {
                startDate = startValue
                endDate = endValue
            }
            pageIndex = 1
        }
        bookSoldBillService.persistCurrentDateSelection()
        triggerReload()
    }

    fun openDatePickerBothByField(targetField: Int) {
        val targetDateType = resolveDateType(params.dateType)
        // Today's date, cut to year-month for year-month types, is the value used when a stored
        // date is missing.
        val defaultDateText = if (isYearMonthDateType(targetDateType)) {
            DateUtils.getDateYearMonth(DateUtils.formatDate(Date()))
        } else {
            DateUtils.formatDate(Date())
        }
        var startValue = resolveDateTextForPicker(getDisplayStartDate(params), defaultDateText)
        var endValue = resolveDateTextForPicker(getDisplayEndDate(params), defaultDateText)

        val cs = getComparableDateText(startValue, targetDateType)
        val ce = getComparableDateText(endValue, targetDateType)
        // Whichever field is being opened keeps its value, and the opposite end is rebuilt to
        // restore order.
        if (DateUtils.checkDate(cs, ce)) {
            if (targetField == 1) {
                startValue = buildRangeStartDateByType(endValue, targetDateType)
            } else {
                endValue = buildRangeEndDateByType(startValue, targetDateType)
            }
        }

        // Stored so the confirm handler knows which field was edited and which values were shown.
        dateTypeState.value = targetDateType
        startDateState.value = startValue
        endDateState.value = endValue
        // Only 1 means the end field. Every other value is treated as the start field (0).
        dateTypeRangeState.intValue = if (targetField == 1) 1 else 0

        onDatePickerBothChange(
            DatePickerBothConfig(
                labels = soldDateTypeOptions,
                dateTypes = soldDateTypeConfigList,
                dateType = dateTypeState.value,
                minYear = 1999,
                maxYear = Calendar.getInstance().get(Calendar.YEAR) + 1,
                startDate = startDateState.value,
                endDate = endDateState.value,
                field = dateTypeRangeState.intValue,
                false,
                onConfirm = { onDatePickerBothConfirm(it) },
                onClose = {}
            )
        )
        Uni.hideKeyboard()
    }

}

/**
 * List order is the picker index order, and index 0 is the fallback for an unknown date type.
 */
private val soldDateTypeOptions = listOf(
    "销售日期",
    "收车日期",
    "上牌日期"
)
