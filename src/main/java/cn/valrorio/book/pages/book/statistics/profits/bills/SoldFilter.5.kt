package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val soldDateTypeOptions = listOf("销售日期", "收车日期", "上牌日期")

/**
 * 统计页“时间选择器”选择后的统一回写入口。
 */
private fun onDatePickerBothConfirm(
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    monthSelectState: MutableIntState,
    paramsState: MutableState<SoldFilterParams>,
    onChange: (SoldFilterParams) -> Unit,
    onApply: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    textState: MutableState<String>,
    result: DatePickerBothResult
) {
    // 将选择器返回值映射到筛选参数字段：dateType/startDate/endDate。
    val resolvedDateType = resolveDateType(result.dateType)
    // 使用打开选择器时记录的开始/结束日期兜底。
    var resolvedStartDate = resolveDateTextForPicker(result.startDate, startDateState.value)
    // The fallback values come from startDateState and endDateState, which
    // openDatePickerBothByField fills before showing the picker, so this handler depends on that
    // open step having run first.
    var resolvedEndDate = resolveDateTextForPicker(result.endDate, endDateState.value)
    // checkDate 命中时，按当前选中的月份按钮（开始/结束）修正到整月区间。
    if (DateUtils.checkDate(resolvedStartDate, resolvedEndDate)) {
        if (monthSelectState.intValue == 1) {// 1=选择结束月份 -> 开始改成结束月第一天
            resolvedStartDate = DateUtils.getMonthSEDate(resolvedEndDate).start
        } else { // 其它=选择开始月份 -> 结束改成开始月最后一天
            resolvedEndDate = DateUtils.getMonthSEDate(resolvedStartDate).end
        }
    }
    // 提交新的日期参数。
    commitSoldFilterParams(
        onChange = onChange,
        onApply = onApply,
        onDismiss = onDismiss,
        paramsState = paramsState,
        textState = textState,
        params = paramsState.value.copy(
            dateType = resolvedDateType,
            startDate = resolvedStartDate,
            endDate = resolvedEndDate,
            startLabel = toYearMonthText(resolvedStartDate),
            endLabel = toYearMonthText(resolvedEndDate)
        ),
        notifyChange = true
    )
}

/**
 * 统一打开 DatePickerBoth 时间选择器。
 * 入参 mode：0=开始日期；1=结束日期。
 */
private fun openDatePickerBothByField(
    onShow: (DatePickerBothConfig) -> Unit,
    paramsState: MutableState<SoldFilterParams>,
    dateTypeState: MutableState<String>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    monthSelectState: MutableIntState,
    onChange: (SoldFilterParams) -> Unit,
    onApply: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    textState: MutableState<String>,
    mode: Int
) {
    // 使用当前筛选参数作为默认日期来源。
    val params = paramsState.value
    // 规范日期类型，让时间选择器知道该激活哪个日期类型。
    val resolvedDateType = resolveDateType(params.dateType)
    // 默认日期：按月份的日期类型填充当月
    val defaultMonthDate = if (isYearMonthDateType(resolvedDateType)) {
        DateUtils.getDateYearMonth(DateUtils.formatDate(Date()))
    } else {// 不支持按月份的情况，是默认给当天日期的
        DateUtils.formatDate(Date())
    }
    // 默认值兜底
    var resolvedStartDate = resolveDateTextForPicker(getDisplayStartDate(params), defaultMonthDate)
    // With empty params, start and end both default to the same value, for example both the
    // current month.
    var resolvedEndDate = resolveDateTextForPicker(getDisplayEndDate(params), defaultMonthDate)
    // This is the same correction as in the confirm handler. Here it is keyed on mode, while the
    // confirm handler reads monthSelectState, which is set from mode below.
    if (DateUtils.checkDate(resolvedStartDate, resolvedEndDate)) {
        // 1=结束日期：开始改成结束月第一天。
        if (mode == 1) {
            resolvedStartDate = DateUtils.getMonthSEDate(resolvedEndDate).start
        } else {
            // 其它=开始日期：结束改成开始月最后一天。
            resolvedEndDate = DateUtils.getMonthSEDate(resolvedStartDate).end
        }
    }
    // These states must be written before onShow, because the config reads them and the confirm
    // handler later falls back to them.
    dateTypeState.value = resolvedDateType
    startDateState.value = resolvedStartDate
    endDateState.value = resolvedEndDate
    // Any mode other than 1 is treated as 0, which matches the else branch of the correction
    // above.
    monthSelectState.intValue = if (mode == 1) 1 else 0
    // The year range runs from 1999 to next year, so the following calendar year is also
    // selectable.
    onShow(
        DatePickerBothConfig(
            dateTypeLabels = soldDateTypeOptions,
            dateTypeColorItems = soldDateTypeConfigList,
            currentDataType = dateTypeState.value,
            year1 = 1999,
            year2 = Calendar.getInstance().get(Calendar.YEAR) + 1,
            currentStartDate = startDateState.value,
            currentEndDate = endDateState.value,
            monthSelect = monthSelectState.intValue,
            hideTitle = false,
            onDatePickerBothConfirm = { result ->
                onDatePickerBothConfirm(
                    startDateState = startDateState,
                    endDateState = endDateState,
                    monthSelectState = monthSelectState,
                    paramsState = paramsState,
                    onChange = onChange,
                    onApply = onApply,
                    onDismiss = onDismiss,
                    textState = textState,
                    result = result
                )
            },
            onDatePickerBothCancel = { }
        )
    )// 时间选择器的唤起要隐藏系统键盘
    Uni.hideKeyboard()
}

/**
 * 利润分配单元格点击逻辑
 */
private fun onProfitClick(
    onSearch: (String, Map<String, Any?>) -> Unit,
    scope: CoroutineScope,
    accountId: Long,
    paramsState: MutableState<SoldFilterParams>,
    onChange: (SoldFilterParams) -> Unit,
    onApply: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    textState: MutableState<String>
) {
    // The chosen label text itself is stored as params.profit, so these strings are also the
    // filter values. "全部" is also shown when profit is blank.
    val options = listOf(
        "全部",
        "显示\"利润未分\"的车辆",
        "显示\"利润已分\"的车辆",
        "显示\"剩余未分配利润\">0的车辆",
        "显示\"剩余未分配利润\"=0的车辆",
        "显示\"剩余未分配利润\"<0的车辆"
    )
    // 每次点击都使用独立事件名，避免历史监听错绑到新的选择流程。
    val callbackId = "sold_profit_cb_${System.currentTimeMillis()}"
    // 预先声明监听 id，确保在选择完成后可以立即解绑监听器。
    var searchCallback = ""
    // 注册列表事件回调：只有返回非空值时才更新利润分配筛选条件。
    searchCallback = EventUtil.on(callbackId) { it ->
        val valueText = it?.toString().orEmpty()
        // 返回值为空时直接跳过，避免无效字段回填。
        if (valueText.isNotBlank()) {
            // This exact text is not one of the options listed above. It starts a bulk status
            // change instead of a filter, so no filter parameters are committed on this branch.
            if(valueText=="把所有车辆改成\"利润已分\"状态"){
                // markProfitAllocated is called here to build the coroutine body, and launch then
                // runs that body in scope.
                scope.launch(block = markProfitAllocated(
                    accountId = accountId,
                    scope = scope,
                    paramsState = paramsState,
                    onChange = onChange,
                    onApply = onApply,
                    onDismiss = onDismiss,
                    textState = textState,
                ))
            } else {
                // 其它返回值继续沿用原筛选参数流程。
                commitSoldFilterParams(
                    onChange = onChange,
                    onApply = onApply,
                    onDismiss = onDismiss,
                    paramsState = paramsState,
                    textState = textState,
                    params = paramsState.value.copy(profit = valueText)
                )
            }
        }
        // 选择完成后主动解绑，保证每个选择流程只消费一次列表回调。
        EventUtil.off(callbackId, searchCallback)
    }
    // The listener is registered before the page opens, so a reply cannot arrive before its
    // handler exists. "event" and "callbackId" carry the same id.
    onSearch(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "利润分配",
            "list" to options,
            "value" to (paramsState.value.profit.ifBlank { "全部" }),
            "event" to callbackId,
            "callbackId" to callbackId
        )
    )
}
