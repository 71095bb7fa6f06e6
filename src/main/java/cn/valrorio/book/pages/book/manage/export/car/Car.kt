/*
 * Renders a page for exporting one book's vehicle bills as a spreadsheet, and runs the export
 * through two network steps. The page composable keeps the bill type, date type, date range and
 * returned file id in remembered state. It hands their values to small row composables for display
 * and passes the state holders themselves to the export chain. A press runs confirmExport, then
 * doExport (server export off the main thread), then showExportSuccessDialog, then
 * copyDownloadLink (token fetch and clipboard). Date picks go through openDatePicker and
 * adjustRange. The map helpers at the end read loosely typed route params and responses.
 */
package cn.valrorio.book.pages.book.manage.export.car

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import org.json.JSONObject

import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val EXPORT_CAR_API = "bill/export/excel"

private const val EXPORT_TOKEN_API = "bill/generate/excel/token"

private const val EXPORT_RECORD_ROUTE = "pages/book/manage/export/record/record"

/**
 * Order matters: BillTypeRow pads and aligns entries by index, and the page compares "已售" and "库存"
 * against these exact strings.
 */
private val CarBillTypes = listOf("全部", "已售", "库存")

/**
 * Fixed lower bound handed to the date picker; the upper bound is computed on each open as the
 * last day of next year.
 */
private const val DATE_START_LIMIT = "1999-01-01"

@Composable
fun BookManageExportCarPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("BookManageExportCarPage") }
    val scope = rememberCoroutineScope()
    val controller = remember { DatePickerController() }

    // Computed once, so the default range is the month in which the page first composed, from its
    // first day to its last day.
    val initialRange = remember { currentMonthRange() }
    // Keyed on params, so a new params map recreates the holder; the LaunchedEffect below
    // re-parses as well.
    val routeState = remember(params) {
        mutableStateOf(params.toCarExportRouteState())
    }
    // Starts from the parsed id but is updated only on the valid branch of the LaunchedEffect;
    // click lambdas read it at press time.
    val bookId = remember { mutableLongStateOf(routeState.value.bookId) }

    // Defaults pair "全部" with "收车日期", the same pairing onSelect produces for any type other than
    // "已售".
    val billType = remember { mutableStateOf("全部") }
    val dateType = remember { mutableStateOf("收车日期") }
    val startDate = remember { mutableStateOf(initialRange.first) }
    val endDate = remember { mutableStateOf(initialRange.second) }
    // Zero means no exported file yet; copyDownloadLink refuses any value <= 0.
    val exportFileId = remember { mutableLongStateOf(0L) }
    // Records which end of the range the open picker edits; the picker's onConfirm reads it when
    // the user confirms.
    val dateField = remember { mutableStateOf(DateField.START) }

    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val textColor = colorResource(R.color.color_333333)
    val subTextColor = colorResource(R.color.color_606060)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val redColor = colorResource(R.color.color_C40000)

    // Runs again whenever params change; a missing or non-positive bookId shows a failure toast
    // and leaves through onBack.
    LaunchedEffect(params) {
        routeState.value = params.toCarExportRouteState()
        if (!routeState.value.valid || routeState.value.bookId <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
        } else {
            bookId.longValue = routeState.value.bookId
        }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(pageBg),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().background(pageBg),
        ) {
            NavBar(
                title = "导出库存/已售车辆账单",
                rightText = "导出记录",
                rightTextFontSize = 16,
                onBackClick = onBack,
                onRightClick = {
                    onNavigate(EXPORT_RECORD_ROUTE, mapOf("bookId" to bookId.longValue, "type" to "车源"))
                },
            )
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).background(pageBg),
            ) {
                SectionTitle("导出账单类型", subTextColor)
                BillTypeRow(
                    selectedType = billType.value,
                    cardBg = cardBg,
                    textColor = textColor,
                    onSelect = {
                        billType.value = it
                        dateType.value = if (it == "已售") "销售日期" else "收车日期"
                    },
                )
                SectionTitle("导出账单日期", subTextColor)
                DateRangeRow(
                    billType = billType.value,
                    dateType = dateType.value,
                    startDate = startDate.value,
                    endDate = endDate.value,
                    cardBg = cardBg,
                    textColor = textColor,
                    dividerColor = dividerColor,
                    redColor = redColor,
                    onDateTypeClick = {
                        if (billType.value != "库存") {
                            dateType.value = if (dateType.value == "收车日期") "销售日期" else "收车日期"
                        }
                    },
                    onStartClick = { openDatePicker(controller, dateField, startDate, endDate, DateField.START) },
                    onEndClick = { openDatePicker(controller, dateField, startDate, endDate, DateField.END) },
                )
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 125.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    ExportButton(
                        redColor = redColor,
                        onClick = {
                            confirmExport(scope, bookId, logger, billType, dateType, startDate, endDate, exportFileId)
                        },
                    )
                }
            }
        }
        // Placed after the Column inside the outer Box, so it draws above the page; it shares its
        // controller with openDatePicker.
        LabelDatePicker(controller)
    }
}

@Composable
private fun SectionTitle(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 15.dp, bottom = 15.dp),
        color = color,
        fontSize = displayService.getFontSize(13f).sp,
    )
}

@Composable
private fun BillTypeRow(
    selectedType: String,
    cardBg: Color,
    textColor: Color,
    onSelect: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(55.dp).background(cardBg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each cell takes weight 1f, so the three types split the width equally. The first cell is
        // start-aligned with 15dp start padding, the last is end-aligned with 15dp end padding,
        // and any middle cell is centred.
        CarBillTypes.forEachIndexed { index, type ->
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(55.dp)
                    .clickable { onSelect(type) }
                    .padding(
                        start = if (index == 0) 15.dp else 0.dp,
                        end = if (index == CarBillTypes.lastIndex) 15.dp else 0.dp,
                    ),
                horizontalArrangement = when (index) {
                    0 -> Arrangement.Start
                    CarBillTypes.lastIndex -> Arrangement.End
                    else -> Arrangement.Center
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(type, color = textColor, fontSize = displayService.getFontSize(14f).sp)
                // The check image is chosen by plain string equality with the selected type.
                SelectionCheck(selectedType == type, Modifier.padding(start = 10.dp))
            }
        }
    }
}

@Composable
private fun SelectionCheck(selected: Boolean, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
        contentDescription = null,
        modifier = modifier.size(20.dp),
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun DateRangeRow(
    billType: String,
    dateType: String,
    startDate: String,
    endDate: String,
    cardBg: Color,
    textColor: Color,
    dividerColor: Color,
    redColor: Color,
    onDateTypeClick: () -> Unit,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(cardBg),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The date-type label is the toggle target; its press highlight is turned off.
        Row(
            modifier = Modifier
                .height(45.dp)
                .pressEffectClickable(
                    position = PressPosition.Left,
                    tightSides = setOf(PressSide.Top, PressSide.Right, PressSide.Bottom),
                    edgeContentInset = 15.dp,
                    showPressEffect = false,
                    onClick = onDateTypeClick,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = dateType,
                modifier = Modifier.width(64.dp),
                color = if (dateType == "销售日期") redColor else textColor,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The toggle icon appears only when tapping can change the date type, matching the
            // guard in onDateTypeClick.
            if (billType != "库存") {
                Icon(symbol = "\ueab5", iconSize = 13f, iconColor = textColor)
            }
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DateBox(startDate, cardBg, textColor, dividerColor, onStartClick)
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.5.dp),
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.Center,
            )
            DateBox(endDate, cardBg, textColor, dividerColor, onEndClick)
        }
    }
}

@Composable
private fun DateBox(
    date: String,
    cardBg: Color,
    textColor: Color,
    borderColor: Color,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .width(120.dp)
            .height(36.dp)
            .background(cardBg, RoundedCornerShape(4.dp))
            .border(0.5.dp, borderColor, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = date,
            color = textColor,
            fontSize = displayService.getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Image(
            painter = painterResource(R.drawable.arrow_red),
            contentDescription = null,
            modifier = Modifier.padding(start = 5.dp).width(9.dp).height(6.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun ExportButton(redColor: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth(0.867f)
            .height(45.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(redColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "导出账单",
            color = Color.White,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Takes state holders rather than values, so the export reads whatever is selected when the user
 * confirms. A cancelled or dismissed modal does nothing.
 */
private fun confirmExport(
    scope: CoroutineScope,
    bookId: MutableLongState,
    logger: Logger,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    exportFileId: MutableLongState,
) {
    Uni.showModal(
        title = "提示",
        content = "确定导出车源账单吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        success = { result ->
            if (result.confirm) {
                doExport(scope, bookId, logger, billType, dateType, startDate, endDate, exportFileId)
            }
        },
    )
}

private fun doExport(
    scope: CoroutineScope,
    bookId: MutableLongState,
    logger: Logger,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    exportFileId: MutableLongState,
) {
    // Both ids must be positive; on failure no loading indicator is shown and nothing is launched.
    val userId = userService.getUser().userId
    if (userId <= 0L || bookId.longValue <= 0L) {
        Uni.showFailToast("页面参数错误")
        return
    }
    // Runs in the page's composition scope, so leaving the page cancels it and the cancellation
    // branch below runs.
    scope.launch {
        Uni.showLoading("正在导出账单")
        try {
            val body = CarExportRequest(
                userId = userId,
                bookId = bookId.longValue,
                eType = billType.value,
                dateType = dateType.value,
                startDate = startDate.value,
                endDate = endDate.value,
            )
            // The request is built from current state values. If the result is not a Map, the cast
            // throws, and the generic catch turns that into the network-error toast.
            val response = withContext(Dispatchers.IO) {
                fetchExportResponse(body) as Map<*, *>
            }
            // Hides loading before inspecting the result, so the toasts and the success dialog
            // appear without the spinner; the catch branches hide it themselves.
            Uni.hideLoading()
            // responseCode reads "code" and falls back to "status", so either field set to 200
            // counts as success.
            if (response.responseCode() == 200) {
                val data = response.asMap("data") ?: emptyMap()
                // A data status of -1 means the file is still being generated: the user is told to
                // download it from the export records later, and no file id is stored.
                if (data.asInt("status", 0) == -1) {
                    Uni.showToast("正在生成中，请5分钟之后在导出记录中下载！")
                    return@launch
                }
                // A missing or unparseable id stores 0, which copyDownloadLink later rejects with
                // its own toast.
                exportFileId.longValue = data.asLong("id")
                showExportSuccessDialog(billType, dateType, startDate, endDate, scope, exportFileId, logger)
            } else {
                Uni.showFailToast(response.responseMsg("导出失败"))
            }
        } catch (error: CancellationException) {
            Uni.hideLoading()
            throw error
        } catch (error: Throwable) {
            logger.error("[BookManageExportCar] export failed", error.message ?: "")
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun showExportSuccessDialog(
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    scope: CoroutineScope,
    exportFileId: MutableLongState,
    logger: Logger,
) {
    // The displayed file name is built from the state values at the time of display, joined as
    // type-dateType-start--end with an .xlsx suffix.
    val title = "导出成功\n账单Excel表格下载链接: \n  车辆${billType.value}-${dateType.value}-${startDate.value}--${endDate.value}.xlsx"
    Uni.showModal(
        title = "提示",
        content = title,
        showCancel = true,
        cancelText = "取消",
        confirmText = "复制下载链接",
        success = { result ->
            if (result.confirm) {
                copyDownloadLink(scope, exportFileId, logger)
            }
        },
    )
}

private fun copyDownloadLink(scope: CoroutineScope, exportFileId: MutableLongState, logger: Logger) {
    // The id is read once before launching, so later state changes do not affect this request.
    val fileId = exportFileId.longValue
    if (fileId <= 0L) {
        Uni.showFailToast("导出文件信息异常")
        return
    }
    scope.launch {
        try {
            val response = withContext(Dispatchers.IO) {
                // The token request runs on the IO dispatcher; a non-Map result fails the cast and
                // lands in the catch below.
                fetchDownloadToken(fileId) as Map<*, *>
            }
            if (response.responseCode() == 200) {
                // "data" must be a string or number; any other shape becomes "" and is reported as
                // a failed link.
                val link = response.asString("data")
                if (link.isBlank()) {
                    Uni.showFailToast("获取链接失败")
                    return@launch
                }
                Uni.setClipboardData(link)
                Uni.showSuccessToast("复制成功")
            } else {
                Uni.showFailToast(response.responseMsg("获取链接失败"))
            }
        } catch (error: Throwable) {
            logger.error("[BookManageExportCar] copy link failed", error.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun openDatePicker(
    controller: DatePickerController,
    dateField: MutableState<DateField>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    field: DateField,
) {
    // Hides the keyboard and records the edited field before the picker opens.
    Uni.hideKeyboard()
    dateField.value = field
    val today = LocalDate.now()
    // The picker starts at the current value of the edited end, within the fixed lower bound and
    // the end of next year.
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = if (field == DateField.START) startDate.value else endDate.value,
            start = DATE_START_LIMIT,
            end = "${today.year + 1}-12-31",
            onConfirm = {
                adjustRange(startDate, endDate, dateField.value, it.label.take(10))
            },
        ),
    )
}

// Applies the picked date and keeps the range ordered and at most about one year long.
private fun adjustRange(
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    field: DateField,
    value: String,
) {
    // Non-ISO text is ignored without feedback. Unparseable old bounds fall back to the picked
    // date, so the comparisons below stay defined.
    if (!value.isIsoDate()) return
    val selected = value.toLocalDateOrNull() ?: return
    val oldStart = startDate.value.toLocalDateOrNull() ?: selected
    val oldEnd = endDate.value.toLocalDateOrNull() ?: selected
    if (field == DateField.START) {
        startDate.value = value
        // Picking a start later than the current end moves the end to the last day of the picked
        // start's month, which keeps start <= end.
        endDate.value = if (selected.isAfter(oldEnd)) value.monthEnd() else endDate.value
        // If the picked start lies 400 days before the end, the gap exceeds 366, so the end is
        // reset to exactly one year after the start. daysBetween returns 0 for unparseable text,
        // so such text never triggers this.
        if (daysBetween(startDate.value, endDate.value) > 366) {
            Uni.showToast("每批最多选择一年日期范围！")
            endDate.value = selected.plusYears(1).toDateText()
        }
    } else {
        endDate.value = value
        // Mirrors the start case: picking an end earlier than the current start moves the start to
        // the first day of the picked end's month.
        startDate.value = if (selected.isBefore(oldStart)) value.monthStart() else startDate.value
        if (daysBetween(startDate.value, endDate.value) > 366) {
            Uni.showToast("每批最多选择一年日期范围！")
            // The cap is applied from the end side here, setting the start to exactly one year
            // before the picked end.
            startDate.value = selected.minusYears(1).toDateText()
        }
    }
}

/**
 * valid is true only for a positive id; a missing, blank or non-numeric bookId reads as 0 and is
 * therefore invalid.
 */
private fun Map<String, Any?>.toCarExportRouteState(): CarExportRouteState {
    val route = routeSource()
    val bookId = route.asLong("bookId")
    return CarExportRouteState(bookId = bookId, valid = bookId > 0L)
}

// Route params may be nested under "param" or "data".
private fun Map<String, Any?>.routeSource(): Map<String, Any?> {
    // "param" wins over "data". Either may hold a map, a JSONObject or JSON text; when neither
    // yields a map, the top-level params are used.
    return asMap("param") ?: asMap("data") ?: this
}

/**
 * For any day in a 30-day month this yields the 1st and the 30th of that month; lengthOfMonth
 * handles leap-year February.
 */
private fun currentMonthRange(): Pair<String, String> {
    val today = LocalDate.now()
    return Pair(
        today.withDayOfMonth(1).toDateText(),
        today.withDayOfMonth(today.lengthOfMonth()).toDateText(),
    )
}

private fun String.monthStart(): String {
    // Returns the input unchanged when it cannot be parsed, so callers keep the text they passed
    // in.
    return (toLocalDateOrNull() ?: return this).withDayOfMonth(1).toDateText()
}

private fun String.monthEnd(): String {
    val date = toLocalDateOrNull() ?: return this
    return date.withDayOfMonth(date.lengthOfMonth()).toDateText()
}

/**
 * Absolute, so argument order does not matter; unparseable input gives 0 rather than failing.
 */
private fun daysBetween(start: String, end: String): Long {
    val startDate = start.toLocalDateOrNull() ?: return 0L
    val endDate = end.toLocalDateOrNull() ?: return 0L
    return abs(ChronoUnit.DAYS.between(startDate, endDate))
}

private fun String.isIsoDate(): Boolean {
    return toLocalDateOrNull() != null
}

private fun String.toLocalDateOrNull(): LocalDate? {
    // take(10) lets strings with a time suffix parse by their date part. Shorter or non-ISO
    // strings, and impossible dates such as month 13, return null.
    return runCatching { LocalDate.parse(take(10)) }.getOrNull()
}

private fun LocalDate.toDateText(): String {
    // LocalDate.toString gives the ISO yyyy-MM-dd form for four-digit years, matching what
    // toLocalDateOrNull parses.
    return toString()
}

private fun Map<*, *>.responseCode(): Int {
    // A missing or non-numeric "code" falls back to "status", then to 0; a code of 0 never equals
    // 200, so it is treated as a failure.
    return asInt("code", asInt("status", 0))
}

private fun Map<*, *>.responseMsg(defaultValue: String): String {
    // Uses the fallback both when "msg" is absent and when it is blank.
    return asString("msg", defaultValue).ifBlank { defaultValue }
}

/**
 * Accepts a Map (keys stringified via toString), a JSONObject or JSON object text. Any other
 * value, unparseable text or JSON null gives null.
 */
private fun Map<*, *>.asMap(key: String): Map<String, Any?>? {
    return when (val value = get(key)) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Copies only the top level; JSONObject.NULL becomes Kotlin null, and nested JSON objects and
 * arrays are kept as they are.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key).takeUnless { it == JSONObject.NULL }
    }
    return result
}

/**
 * Numbers are truncated toward zero (12.9 gives 12). Strings are trimmed first (" 42 " gives 42).
 * true and false map to 1 and 0, and anything else gives the default.
 */
private fun Map<*, *>.asLong(key: String, defaultValue: Long = 0L): Long {
    return when (val value = get(key)) {
        null, JSONObject.NULL -> defaultValue
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong, narrowed to Int; text that is not a whole number, such as "3.5", falls
 * back to the default.
 */
private fun Map<*, *>.asInt(key: String, defaultValue: Int = 0): Int {
    return when (val value = get(key)) {
        null, JSONObject.NULL -> defaultValue
        is Int -> value
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Only strings, numbers and booleans are returned; nested maps or lists give the default rather
 * than their toString form.
 */
private fun Map<*, *>.asString(key: String, defaultValue: String = ""): String {
    return when (val value = get(key)) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}
