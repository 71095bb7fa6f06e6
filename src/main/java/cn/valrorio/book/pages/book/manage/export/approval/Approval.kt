/*
 * Builds the page that exports reimbursement-approval bill records. The user picks a bill type, a
 * date kind and a start and end date, confirms, and the form is posted to the export endpoint. The
 * start and end dates live in MutableState objects shared by the composable, openDatePicker and
 * adjustRange. The picker's confirm callback writes them directly, and adjustRange keeps them
 * ordered and at most a year apart. A successful export runs confirmExport, runExport,
 * showExportSuccessDialog and copyDownloadLink in that order, and the last of these asks
 * requestDownloadToken for a URL to put on the clipboard. The untyped helpers at the end read
 * server replies whether fields arrive as maps, JSONObject instances or JSON text.
 */
package cn.valrorio.book.pages.book.manage.export.approval

import cn.valrorio.core.services.httpManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Posts the exported file id and returns the raw reply map. copyDownloadLink expects a 200 code
 * and the download URL as the "data" string.
 */
suspend fun requestDownloadToken(fileId: Long) =
    httpManager.post<Map<String, Any?>>(
        "bill/generate/excel/token",
        mapOf(
            "id" to fileId
        )
    )

/**
 * These raw values are what gets stored and sent as dataType; BillTypeRow only relabels the last
 * two for display. Order matters for layout: index 0 is left-aligned and the last index is
 * right-aligned.
 */
private val BillTypes = listOf("全部", "车辆记账", "日常记账")

private const val EXPORT_APPROVAL_API = "bill/export/approvalExcel"
private const val EXPORT_TOKEN_API = "bill/generate/excel/token"
private const val EXPORT_RECORD_ROUTE = "pages/book/manage/export/record/record"
/**
 * Earliest date the picker offers. The latest is computed each time the picker opens as December
 * 31 of next year.
 */
private const val DATE_START_LIMIT = "1999-01-01"

@Composable
fun BookManageExportApprovalPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Remembered so that one logger instance survives recomposition and is handed to the export
    // and copy coroutines.
    val logger = remember { Logger("BookManageExportApprovalPage") }
    val scope = rememberCoroutineScope()
    // The same controller is opened by openDatePicker and rendered by LabelDatePicker at the
    // bottom of the Box.
    val controller = remember { DatePickerController() }
    // Computed once: the first and last day of the current month, e.g. the 1st and the 30th in a
    // 30-day month, used as the initial export range.
    val initialRange = remember { currentMonthRange() }

    // Keyed on params, so a new argument map rebuilds the state. The LaunchedEffect below also
    // recomputes and validates it.
    var routeState by remember(params) { mutableStateOf(toApprovalExportRouteState(params)) }
    // Not keyed on params, so after a params change it keeps the old id until the LaunchedEffect
    // copies in the new one.
    var bookId by remember { mutableLongStateOf(routeState.bookId) }
    // Must equal one of the BillTypes values, since both the check mark and the request use the
    // raw value.
    var billType by remember { mutableStateOf("全部") }
    // Starts as one of the two labels toggleDateType switches between. The label string itself is
    // sent as dateType.
    var dateType by remember { mutableStateOf("申请报销日期") }
    // The state object is kept, not just its value, because the picker callback writes through it
    // from outside composition.
    val startDateState = remember { mutableStateOf(initialRange.first) }
    val startDate by startDateState
    val endDateState = remember { mutableStateOf(initialRange.second) }
    val endDate by endDateState
    var exportFileId by remember { mutableLongStateOf(0L) }
    // Records which end of the range the open picker edits. onConfirm reads it when the user
    // confirms, not when the picker opens.
    val dateFieldState = remember { mutableStateOf(DateField.START) }

    val pageBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val textMain = colorResource(R.color.color_333333)
    val textTitle = colorResource(R.color.color_000000)
    val textSub = colorResource(R.color.color_606060)
    val lineColor = colorResource(R.color.color_DCDCDC)
    val accent = colorResource(R.color.color_C40000)

    // Re-runs whenever params change. An invalid route shows a failure toast, leaves the page
    // through onBack and skips the bookId update; a valid one copies the id into bookId.
    LaunchedEffect(params) {
        val state = toApprovalExportRouteState(params)
        routeState = state
        if (!state.valid || state.bookId <= 0L) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        bookId = state.bookId
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // LabelDatePicker is the last child of this Box, so it is drawn over the page column.
    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(pageBg)
    ) {
        Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
            // The right action opens the export record list for this book, passing the type that
            // selects approval exports.
            NavBar(
                title = "导出申请报销审批记录",
                rightText = "导出记录",
                rightTextFontSize = 16,
                onRightClick = {
                    onNavigate(EXPORT_RECORD_ROUTE, mapOf("bookId" to bookId, "type" to "报销审批"))
                },
                onBackClick = onBack
            )
            // weight(1f) lets this column take all the height left below the NavBar.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).background(pageBg),
                horizontalAlignment = Alignment.Start
            ) {
                SectionTitle(text = "导出账单类型", textSub = textSub)
                // onSelect receives the raw BillTypes value, which is later sent as dataType.
                BillTypeRow(
                    selectedType = billType,
                    cardBg = cardBg,
                    textColor = textMain,
                    onSelect = { billType = it }
                )
                SectionTitle(text = "导出账单日期", textSub = textSub)
                // Both date taps go through openDatePicker with the same shared states; only the
                // target field differs.
                DateRangeRow(
                    dateType = dateType,
                    startDate = startDate,
                    endDate = endDate,
                    cardBg = cardBg,
                    textColor = textMain,
                    titleColor = textTitle,
                    lineColor = lineColor,
                    accent = accent,
                    onDateTypeClick = { dateType = toggleDateType(dateType) },
                    onStartClick = {
                        openDatePicker(controller, dateFieldState, startDateState, endDateState, DateField.START)
                    },
                    onEndClick = {
                        openDatePicker(controller, dateFieldState, startDateState, endDateState, DateField.END)
                    }
                )
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 125.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The click captures the current bookId, bill type, date kind and dates, so
                    // edits made after the confirmation dialog appears do not reach that export.
                    ExportButton(
                        accent = accent,
                        onClick = {
                            confirmExport(
                                scope = scope,
                                bookId = bookId,
                                logger = logger,
                                billType = billType,
                                dateType = dateType,
                                startDate = startDate,
                                endDate = endDate,
                                setExportFileId = { exportFileId = it }
                            )
                        }
                    )
                }
            }
        }
        LabelDatePicker(controller = controller)
    }
}

@Composable
private fun SectionTitle(text: String, textSub: androidx.compose.ui.graphics.Color) {
    Text(
        text = text,
        color = textSub,
        fontSize = displayService.getFontSize(13f).sp,
        modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 15.dp, end = 0.dp, bottom = 15.dp)
    )
}

@Composable
private fun BillTypeRow(
    selectedType: String,
    cardBg: androidx.compose.ui.graphics.Color,
    textColor: androidx.compose.ui.graphics.Color,
    onSelect: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(55.dp).background(cardBg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The first and last items get 15dp outer padding and edge alignment, so the three options
        // span the row from margin to margin; the middle item is centered.
        BillTypes.forEachIndexed { index, item ->
            val display = when (item) {
                "车辆记账" -> "车辆账单"
                "日常记账" -> "日常账单"
                else -> item
            }
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(55.dp)
                    .clickable { onSelect(item) }
                    .padding(start = if (index == 0) 15.dp else 0.dp, end = if (index == BillTypes.lastIndex) 15.dp else 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = when (index) {
                    0 -> Arrangement.Start
                    BillTypes.lastIndex -> Arrangement.End
                    else -> Arrangement.Center
                }
            ) {
                Text(display, color = textColor, fontSize = displayService.getFontSize(14f).sp)
                // Compared against the raw value, not the display label.
                SelectionCheck(selected = selectedType == item, modifier = Modifier.padding(start = 10.dp))
            }
        }
    }
}

@Composable
private fun SelectionCheck(selected: Boolean, modifier: Modifier = Modifier) {
    // The checked drawable marks the selected option; every other option shows the empty toggle.
    Image(
        painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
        contentDescription = null,
        modifier = modifier.size(20.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
private fun DateRangeRow(
    dateType: String,
    startDate: String,
    endDate: String,
    cardBg: androidx.compose.ui.graphics.Color,
    textColor: androidx.compose.ui.graphics.Color,
    titleColor: androidx.compose.ui.graphics.Color,
    lineColor: androidx.compose.ui.graphics.Color,
    accent: androidx.compose.ui.graphics.Color,
    onDateTypeClick: () -> Unit,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(45.dp).background(cardBg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            modifier = Modifier.height(45.dp).padding(start = 15.dp, end = 5.dp).clickable { onDateTypeClick() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The shorter of the two labels gets a 14sp font in a 58dp slot. The longer one gets
            // 13sp in 82dp, with an ellipsis if it still does not fit.
            Text(
                text = dateType,
                color = textColor,
                fontSize = displayService.getFontSize(if (dateType == "审批日期") 14f else 13f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.width(if (dateType == "审批日期") 58.dp else 82.dp)
            )
            Icon(symbol = "\ueab5", iconSize = 13f, iconColor = textColor)
        }
        Row(
            modifier = Modifier.weight(1f).padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            DateBox(startDate, cardBg, titleColor, lineColor, accent, onStartClick)
            Text(
                text = "-",
                color = titleColor,
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 2.5.dp)
            )
            DateBox(endDate, cardBg, titleColor, lineColor, accent, onEndClick)
        }
    }
}

@Composable
private fun DateBox(
    value: String,
    cardBg: androidx.compose.ui.graphics.Color,
    titleColor: androidx.compose.ui.graphics.Color,
    lineColor: androidx.compose.ui.graphics.Color,
    accent: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .width(115.dp)
            .height(36.dp)
            .background(cardBg, RoundedCornerShape(4.dp))
            .border(0.5.dp, lineColor, RoundedCornerShape(4.dp))
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // Kept to one line with an ellipsis so a long value cannot overflow the fixed 115dp box.
        Text(value, color = titleColor, fontSize = displayService.getFontSize(14f).sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Image(
            painter = painterResource(R.drawable.arrow_red),
            contentDescription = null,
            modifier = Modifier.padding(start = 5.dp).width(9.dp).height(6.dp),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun ExportButton(
    accent: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit
) {
    // The button spans 86.7% of the width and is centered by the parent Box.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.867f)
            .height(45.dp)
            .clip(RoundedCornerShape(30.dp))
            .background(accent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text("导出账单", color = Color.White, fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Reads the book id from route arguments, preferring a nested "param" map, then "data", then the
 * top-level map. asMap also accepts either nested value as JSON text.
 */
private fun toApprovalExportRouteState(params: Map<String, Any?>): ApprovalExportRouteState {
    // Route arguments may arrive nested under "param" or "data"
    val source = params["param"].asMap() ?: params["data"].asMap() ?: params
    // A missing or unparsable id becomes 0, which makes the state invalid. A string such as " 12 "
    // is trimmed and read as 12.
    val bookId = source["bookId"].asLong()
    return ApprovalExportRouteState(
        bookId = bookId,
        valid = bookId > 0L
    )
}

/**
 * valid is true exactly when bookId is positive, as built by toApprovalExportRouteState.
 */
private data class ApprovalExportRouteState(
    val bookId: Long,
    val valid: Boolean
)

/**
 * Carries the export form. send maps each field to its own JSON key, with dataType holding the raw
 * bill type and the dates in yyyy-MM-dd form.
 */
internal data class ApprovalExportRequest(
    val userId: Long,
    val bookId: Long,
    val dataType: String,
    val dateType: String,
    val startTime: String,
    val endTime: String
)

/**
 * Posts the form to the approval export endpoint and returns the reply as an untyped map.
 * runExport calls it on Dispatchers.IO.
 */
private suspend fun ApprovalExportRequest.send(): Map<String, Any?> {
    return httpManager.post<Map<String, Any?>>(
        url = EXPORT_APPROVAL_API,
        data = mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "dataType" to dataType,
            "dateType" to dateType,
            "startTime" to startTime,
            "endTime" to endTime
        )
    )
}

/**
 * Tells adjustRange which end of the range the confirmed date replaces.
 */
private enum class DateField { START, END }

/**
 * lengthOfMonth handles 28-, 29-, 30- and 31-day months; for example, February of a leap year ends
 * on the 29th.
 */
private fun currentMonthRange(): Pair<String, String> {
    val today = LocalDate.now()
    return Pair(today.withDayOfMonth(1).toDateText(), today.withDayOfMonth(today.lengthOfMonth()).toDateText())
}

/**
 * Flips between the two date-kind labels. Any value other than the first label maps back to the
 * first label.
 */
private fun toggleDateType(dateType: String): String {
    return if (dateType == "申请报销日期") "审批日期" else "申请报销日期"
}

/**
 * Opens the shared picker on the current value of the chosen end, limited to DATE_START_LIMIT
 * through December 31 of next year. The picker label is cut to its first 10 characters, the
 * yyyy-MM-dd part, before adjustRange sees it.
 */
private fun openDatePicker(
    controller: DatePickerController,
    dateField: MutableState<DateField>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    targetField: DateField
) {
    // Hidden first so that a soft keyboard does not cover the picker.
    Uni.hideKeyboard()
    // Set before opening because onConfirm reads dateField.value, so the confirm callback updates
    // the end that was tapped.
    dateField.value = targetField
    val today = LocalDate.now()
    controller.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = if (targetField == DateField.START) startDate.value else endDate.value,
            start = DATE_START_LIMIT,
            end = "${today.year + 1}-12-31",
            onConfirm = { adjustRange(startDate, endDate, dateField.value, it.label.take(10)) }
        )
    )
}

// Keeps the start not after the end and caps the range at one year
private fun adjustRange(startDate: MutableState<String>, endDate: MutableState<String>, field: DateField, selected: String) {
    // A selection that is not a parseable date leaves both states untouched.
    if (!isIsoDate(selected)) return
    val selectedDate = selected.toLocalDateOrNull() ?: return
    // If a stored value cannot be parsed, the selected date stands in for it, so the before/after
    // checks below never move the other end.
    val start = startDate.value.toLocalDateOrNull() ?: selectedDate
    val end = endDate.value.toLocalDateOrNull() ?: selectedDate
    if (field == DateField.START) {
        startDate.value = selected
        // Picking a start after the current end pushes the end to the last day of the start's
        // month. For example, a start on the 20th of a month past the end sets the end to that
        // month's last day.
        endDate.value = if (selectedDate.isAfter(end)) monthEnd(selected) else endDate.value
        // The 366-day limit allows a full year that contains February 29. For example, a start
        // picked 400 days before the end shows a toast and moves the end to exactly one year after
        // the start.
        if (daysBetween(startDate.value, endDate.value) > 366) {
            Uni.showToast("每批最多选择一年日期范围！")
            endDate.value = selectedDate.plusYears(1).toDateText()
        }
    } else {
        endDate.value = selected
        // Mirrors the start case: an end before the current start pulls the start to the first day
        // of the end's month.
        startDate.value = if (selectedDate.isBefore(start)) monthStart(selected) else startDate.value
        if (daysBetween(startDate.value, endDate.value) > 366) {
            Uni.showToast("每批最多选择一年日期范围！")
            // The start becomes exactly one year before the chosen end.
            startDate.value = selectedDate.minusYears(1).toDateText()
        }
    }
}

/**
 * Asks for confirmation first. Only the confirm button starts runExport, with the values captured
 * at click time.
 */
private fun confirmExport(
    scope: CoroutineScope,
    bookId: Long,
    logger: Logger,
    billType: String,
    dateType: String,
    startDate: String,
    endDate: String,
    setExportFileId: (Long) -> Unit
) {
    Uni.showModal(
        title = "提示",
        content = "确定导出报销审批账单吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { result ->
        if (result.confirm) {
            runExport(
                scope = scope,
                bookId = bookId,
                logger = logger,
                billType = billType,
                dateType = dateType,
                startDate = startDate,
                endDate = endDate,
                setExportFileId = setExportFileId
            )
        }
    }
}

private fun runExport(
    scope: CoroutineScope,
    bookId: Long,
    logger: Logger,
    billType: String,
    dateType: String,
    startDate: String,
    endDate: String,
    setExportFileId: (Long) -> Unit
) {
    val userService = getUserService()
    val userId = userService.getUser().userId
    // Checked before any request. A missing user or book id aborts with a failure toast and no
    // loading indicator.
    if (userId <= 0L || bookId <= 0L) {
        Uni.showFailToast("页面参数错误")
        return
    }
    // Runs in the page's composition scope, so the coroutine is cancelled when the page leaves
    // composition.
    scope.launch {
        Uni.showLoading(title = "正在导出账单")
        try {
            // The network call runs on Dispatchers.IO, while toasts and dialogs stay on the
            // launching dispatcher.
            val resData = withContext(Dispatchers.IO) {
                ApprovalExportRequest(
                    userId = userId,
                    bookId = bookId,
                    dataType = billType,
                    dateType = dateType,
                    startTime = startDate,
                    endTime = endDate
                ).send()
            }
            // Hidden before any branching so that every reply path, failures included, ends the
            // loading indicator.
            Uni.hideLoading()
            // responseCode reads "code" and falls back to "status". Any value other than 200 shows
            // the server message or a default failure text.
            if (resData.responseCode() != 200) {
                Uni.showFailToast(resData.responseMsg("导出失败"))
                return@launch
            }
            val fileData = resData["data"].asMap()
            // A missing "data" map or status counts as 0 and is treated as a finished file. A
            // status of -1 means the file is still being generated and can be fetched later from
            // the record list.
            val status = fileData?.get("status")?.asInt() ?: 0
            if (status == -1) {
                Uni.showToast("正在生成中，请5分钟之后在导出记录中下载！")
                return@launch
            }
            // A missing id becomes 0, which copyDownloadLink rejects with a failure toast.
            val fileId = fileData?.get("id")?.asLong() ?: 0L
            setExportFileId(fileId)
            showExportSuccessDialog(
                billType = billType,
                startDate = startDate,
                endDate = endDate,
                scope = scope,
                fileId = fileId,
                logger = logger
            )
        } catch (e: Throwable) {
            // An exception can occur before the loading indicator is hidden above, so it is hidden
            // again here.
            logger.error("[BookManageExportApproval] export failed", e.message.orEmpty())
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * The dialog shows a file name built from the raw bill type and the two dates. Confirming copies
 * the link for fileId.
 */
private fun showExportSuccessDialog(
    billType: String,
    startDate: String,
    endDate: String,
    scope: CoroutineScope,
    fileId: Long,
    logger: Logger
) {
    Uni.showModal(
        title = "提示",
        content = "导出成功\n账单Excel表格下载链接: \n  报销审批账单-$billType-$startDate--$endDate.xlsx",
        showCancel = true,
        cancelText = "取消",
        confirmText = "复制下载链接"
    ) { result ->
        if (result.confirm) {
            copyDownloadLink(scope, fileId, logger)
        }
    }
}

/**
 * Rejects a non-positive id up front, then fetches the link on Dispatchers.IO. Unlike the export,
 * this shows no loading indicator.
 */
private fun copyDownloadLink(scope: CoroutineScope, fileId: Long, logger: Logger) {
    if (fileId <= 0L) {
        Uni.showFailToast("导出文件信息异常")
        return
    }
    scope.launch {
        try {
            val resData = withContext(Dispatchers.IO) { requestDownloadToken(fileId) }
            if (resData.responseCode() != 200) {
                Uni.showFailToast(resData.responseMsg("获取链接失败"))
                return@launch
            }
            // A missing or non-string "data" becomes "" through asString's default, and the blank
            // check below turns that into a failure toast.
            val url = resData["data"].asString()
            if (url.isBlank()) {
                Uni.showFailToast("获取链接失败")
                return@launch
            }
            Uni.setClipboardData(url)
            Uni.showSuccessToast("复制成功")
        } catch (e: Throwable) {
            logger.error("[BookManageExportApproval] copy link failed", e.message.orEmpty())
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * An unparsable input is returned unchanged rather than failing; monthEnd below does the same.
 */
private fun monthStart(date: String): String {
    val parsed = date.toLocalDateOrNull() ?: return date
    return parsed.withDayOfMonth(1).toDateText()
}

private fun monthEnd(date: String): String {
    val parsed = date.toLocalDateOrNull() ?: return date
    return parsed.withDayOfMonth(parsed.lengthOfMonth()).toDateText()
}

/**
 * The order of the two dates does not matter because of abs. An unparsable date yields 0, which
 * never triggers the one-year cap.
 */
private fun daysBetween(startDate: String, endDate: String): Long {
    val start = startDate.toLocalDateOrNull() ?: return 0L
    val end = endDate.toLocalDateOrNull() ?: return 0L
    return abs(ChronoUnit.DAYS.between(start, end))
}

private fun isIsoDate(value: String): Boolean {
    return value.toLocalDateOrNull() != null
}

/**
 * Only the first 10 characters are parsed, so a value with a trailing time part still reads as its
 * date. A parse exception becomes null.
 */
private fun String.toLocalDateOrNull(): LocalDate? {
    return runCatching { LocalDate.parse(take(10)) }.getOrNull()
}

/**
 * LocalDate.toString gives the ISO yyyy-MM-dd form for four-digit years, which is the same form
 * toLocalDateOrNull parses back.
 */
private fun LocalDate.toDateText(): String = toString()

/**
 * "code" wins when present; otherwise "status" is used, and 0 when both are missing. For example,
 * {"status":"200"} yields 200 because asInt trims and parses strings.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt(0))

/**
 * A missing, null or blank "msg" falls back to defaultMsg. Numbers and booleans are turned into
 * strings.
 */
private fun Map<String, Any?>.responseMsg(defaultMsg: String): String {
    return this["msg"].asString(defaultMsg).ifBlank { defaultMsg }
}

/**
 * Normalizes a nested reply value. Map keys are turned into strings, and a JSONObject or JSON text
 * is converted. Anything else, including a JSON null or malformed text, gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        null -> null
        JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Makes a shallow copy: nested objects stay JSONObject values, which asMap can convert when they
 * are read. JSONObject.NULL becomes a Kotlin null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        keys().forEach { key ->
            val value = opt(key)
            put(key, if (value == JSONObject.NULL) null else value)
        }
    }
}

/**
 * Lists, maps and other objects give the fallback rather than their toString.
 */
private fun Any?.asString(fallback: String = ""): String {
    return when (this) {
        null -> fallback
        JSONObject.NULL -> fallback
        is String -> this
        is Number, is Boolean -> toString()
        else -> fallback
    }
}

/**
 * Non-Int numbers are truncated by toInt, so 200.9 becomes 200. Strings are trimmed before
 * parsing, and true and false become 1 and 0.
 */
private fun Any?.asInt(fallback: Int = 0): Int {
    return when (this) {
        null -> fallback
        JSONObject.NULL -> fallback
        is Int -> this
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: fallback
        is Boolean -> if (this) 1 else 0
        else -> fallback
    }
}

/**
 * Follows the same rules as asInt, widened to Long; a Double such as 12.7 becomes 12.
 */
private fun Any?.asLong(fallback: Long = 0L): Long {
    return when (this) {
        null -> fallback
        JSONObject.NULL -> fallback
        is Long -> this
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: fallback
        is Boolean -> if (this) 1L else 0L
        else -> fallback
    }
}
