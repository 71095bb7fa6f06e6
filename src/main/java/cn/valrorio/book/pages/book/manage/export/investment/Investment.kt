/*
 * Builds the Compose page for exporting an account book's entries to an Excel file and runs its
 * export and download-link requests. The route params give a book id, which loads the pay types
 * offered in the account picker. The bill-type row, the date-type toggle and the two date boxes
 * write into remembered state holders. The page passes these holders, not their values, to the
 * picker callbacks and the export flow, so each step reads the values current when it runs. An
 * export goes through a confirm modal, a request on the IO dispatcher and a success modal that can
 * fetch a download link and copy it to the clipboard.
 */
package cn.valrorio.book.pages.book.manage.export.investment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.services.getUserService
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.userService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import org.json.JSONObject

/**
 * Route opened by the nav bar's right-hand action; only the current book id is passed with it.
 */
private const val EXPORT_RECORD_ROUTE = "pages/book/manage/export/record/record"

private const val EXPORT_TOKEN_API = "bill/generate/excel/token"

private const val PAY_TYPES_API = "accountBook/get/payTypes"

private const val EXPORT_INVESTMENT_API = "accountBook/export/investmentExcel"

private const val DATE_START_LIMIT = "1999-01-01"

/**
 * label is the text shown on a bill-type option; value is what gets stored in billType, compared
 * for the check mark, sent as eType and put into the success dialog's file name.
 */
private data class InvestmentBillType(val label: String, val value: String)

/**
 * Order matters: BillTypeRow aligns the first entry to the start, the last to the end and any
 * others to the center. The first entry's value equals billType's initial value, so that option
 * starts checked.
 */
private val InvestmentBillTypes = listOf(
    InvestmentBillType("全部", "全部"),
    InvestmentBillType("车辆账单", "车辆记账"),
    InvestmentBillType("日常账单", "日常记账")
)

@Composable
fun BookManageExportInvestmentPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("BookManageExportInvestmentPage") }
    val scope = rememberCoroutineScope()
    val controller = remember { DatePickerController() }
    val accountController = remember { LabelPickerController() }
    // Computed once and used only to seed startDate and endDate; on the 17th of a 30-day month it
    // yields the 1st and the 30th of that month.
    val monthRange = remember { currentMonthRange() }

    // Keyed on params, so a new params map rebuilds this holder; the LaunchedEffect below also
    // reassigns it and is the place where validity is acted on.
    val routeState = remember(params) { mutableStateOf(params.toInvestmentExportRouteState()) }
    // Not keyed, so it keeps its first value until the LaunchedEffect writes the id of a new valid
    // route.
    val bookId = remember { mutableLongStateOf(routeState.value.bookId) }
    val billType = remember { mutableStateOf("全部") }
    val dateType = remember { mutableStateOf("记账日期") }
    val startDate = remember { mutableStateOf(monthRange.first) }
    val endDate = remember { mutableStateOf(monthRange.second) }
    val account = remember { mutableStateOf("全部") }
    // Empty until loadPayTypes succeeds; while empty, the account picker offers only its leading
    // all-accounts entry.
    val payTypes = remember { mutableStateOf<List<String>>(emptyList()) }
    // Zero means no export file is known; doExport stores the id of a completed export here, and
    // copyDownloadLink refuses any value not above zero.
    val exportFileId = remember { mutableLongStateOf(0L) }
    // Which end of the range the date picker is currently editing
    val dateField = remember { mutableStateOf(DateField.START) }

    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val panelColor = colorResource(R.color.color_FFFFFF)
    val fieldBackgroundColor = colorResource(R.color.color_F0F0F0)
    val primaryColor = colorResource(R.color.color_000000)
    val secondaryColor = colorResource(R.color.color_333333)
    val tertiaryColor = colorResource(R.color.color_606060)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val accentColor = colorResource(R.color.color_C40000)
    val white = colorResource(R.color.color_FFFFFF)

    // Runs on first composition and again whenever params changes. A route without a positive
    // bookId shows a failure toast and leaves through onBack, so pay types are never requested for
    // it.
    LaunchedEffect(params) {
        routeState.value = params.toInvestmentExportRouteState()
        if (routeState.value.valid && routeState.value.bookId > 0L) {
            bookId.value = routeState.value.bookId
            // scope comes from rememberCoroutineScope, so the launched request is cancelled when
            // this page leaves composition.
            loadPayTypes(scope, bookId, payTypes, logger, account, routeState.value.bookId)
        } else {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // The Box draws its children in order, so the two picker hosts placed after the column are
    // drawn on top of the form.
    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        Column(modifier = Modifier.fillMaxSize().background(backgroundColor)) {
            NavBar(
                title = "导出账本流水",
                rightText = "导出记录",
                rightTextFontSize = 16,
                onBackClick = onBack,
                onRightClick = {
                    onNavigate(EXPORT_RECORD_ROUTE, buildMap { put("bookId", bookId.value) })
                },
            )
            // weight(1f) gives this column all the height left below the NavBar.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).background(backgroundColor)
            ) {
                AccountRow(
                    account = account.value,
                    cardBg = panelColor,
                    inputBg = fieldBackgroundColor,
                    titleColor = primaryColor,
                    textColor = secondaryColor,
                    onClick = {
                        openAccountPicker(accountController, payTypes, account)
                    }
                )
                SectionTitle("导出账单类型", tertiaryColor)
                // The callback receives the option's value, not its label, which is what
                // BillTypeRow compares against for the check mark.
                BillTypeRow(billType.value, panelColor, secondaryColor) { billType.value = it }
                SectionTitle("导出账单日期", tertiaryColor)
                DateRangeWithTypeRow(
                    dateType = dateType.value,
                    startDate = startDate.value,
                    endDate = endDate.value,
                    cardBg = panelColor,
                    textColor = secondaryColor,
                    dividerColor = borderColor,
                    onDateTypeClick = {
                        toggleDateType(dateType)
                    },
                    onStartClick = {
                        onStartDateClick(controller, dateField, startDate, endDate)
                    },
                    onEndClick = {
                        onEndDateClick(controller, dateField, startDate, endDate)
                    }
                )
                // The button sits a fixed 125dp below the date row rather than being anchored to
                // the bottom of the screen.
                Box(modifier = Modifier.fillMaxWidth().padding(top = 125.dp), contentAlignment = Alignment.Center) {
                    ExportButton(
                        buttonColor = accentColor,
                        textColor = white,
                        onClick = {
                            confirmExport(
                                scope = scope,
                                bookId = bookId,
                                logger = logger,
                                billType = billType,
                                dateType = dateType,
                                startDate = startDate,
                                endDate = endDate,
                                account = account,
                                exportFileId = exportFileId,
                            )
                        }
                    )
                }
            }
        }
        // Host composables for the two controllers; openDatePicker and openAccountPicker call open
        // on the controllers, and these hosts show the pickers.
        LabelDatePicker(controller = controller)
        LabelPicker(controller = accountController)
    }
}

private fun noOp() {
}

@Suppress("UNUSED_PARAMETER")
private fun ignoreEvent(name: String, payload: Map<String, Any?>) {
}

private fun getRouteState(state: MutableState<InvestmentExportRouteState>): InvestmentExportRouteState = state.value

private fun getBookId(state: MutableLongState): Long = state.longValue

private fun getGroupName(state: MutableState<String>): String = state.value

private fun getDateType(state: MutableState<String>): String = state.value

private fun getStartDate(state: MutableState<String>): String = state.value

private fun getEndDate(state: MutableState<String>): String = state.value

private fun getAccount(state: MutableState<String>): String = state.value

private fun getPayTypes(state: MutableState<List<String>>): List<String> = state.value

private fun getLastExportAt(state: MutableLongState): Long = state.longValue

private fun getDateField(state: MutableState<DateField>): DateField = state.value

private fun setDateType(state: MutableState<String>, value: String) { state.value = value }

private fun setStartDate(state: MutableState<String>, value: String) { state.value = value }

private fun setEndDate(state: MutableState<String>, value: String) { state.value = value }

private fun setAccount(state: MutableState<String>, value: String) { state.value = value }

private fun setPayTypes(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setDateField(state: MutableState<DateField>, value: DateField) { state.value = value }

/**
 * targetBookId defaults to the id in bookIdState; the LaunchedEffect passes the route's id
 * explicitly, which is the same value it has just written there.
 */
private fun loadPayTypes(
    scope: CoroutineScope,
    bookIdState: MutableLongState,
    payTypesState: MutableState<List<String>>,
    log: Logger,
    accountState: MutableState<String>,
    targetBookId: Long = getBookId(bookIdState)
) {
    // A non-positive user id or book id clears the list and sends no request.
    val userId = getUserService().user.userId
    if (userId <= 0L || targetBookId <= 0L) {
        setPayTypes(payTypesState, emptyList())
        return
    }
    scope.launch {
        try {
            // The request runs on the IO dispatcher; the state writes that follow run back on the
            // caller scope's dispatcher.
            val res: Map<String, Any?> = withContext(Dispatchers.IO) {
                requestPayTypes(userId, targetBookId)
            }
            if (responseCode(res) == 200) {
                // asStringList accepts a list, an array, a JSON object's values or a single
                // string, and drops blank entries, so a malformed data field yields an empty list
                // rather than an error.
                setPayTypes(payTypesState, asStringList(res["data"]))
                // Fall back to "all" when the selected account is no longer offered
                if (getAccount(accountState) != "\u5168\u90e8" && getAccount(accountState) !in getPayTypes(payTypesState)) {
                    setAccount(accountState, "\u5168\u90e8")
                }
            } else {
                // On a non-200 code the previous list and selection are kept and the failure is
                // only logged; the user sees no toast.
                log.error("[BookManageExportInvestment] load pay types failed", responseMsg(res, ""))
            }
        } catch (e: Throwable) {
            log.error("[BookManageExportInvestment] load pay types failed", e.message.orEmpty())
        }
    }
}

private fun openAccountPicker(
    labelPicker: LabelPickerController,
    payTypesState: MutableState<List<String>>,
    accountState: MutableState<String>
) {
    // The all-accounts entry is always first, so the picker has at least one item even when no pay
    // types were loaded.
    val accountItems = listOf(PickerItem("\u5168\u90e8", "\u5168\u90e8")) + getPayTypes(payTypesState).map { PickerItem(it, it) }
    labelPicker.open(
        LabelPickerOptions(
            data = accountItems,
            value = listOf(accountItems.indexOfFirst { it.label == getAccount(accountState) }.let { index -> if (index < 0) 0 else index }),
            onConfirm = { item ->
                setAccount(accountState, item.label)
            }
        )
    )
}

private fun toggleDateType(dateTypeState: MutableState<String>) {
    // If the current value equals the first escaped label it switches to the second; any other
    // value, including the second, switches back to the first.
    setDateType(
        dateTypeState,
        if (getDateType(dateTypeState) == "\u8bb0\u8d26\u65e5\u671f") "\u6536\u4ed8\u6b3e\u65e5\u671f" else "\u8bb0\u8d26\u65e5\u671f"
    )
}

// Applies a picked date to one end of the range, keeping the range ordered and at most about a year long.
private fun adjustRange(
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    field: DateField,
    next: String
) {
    // Text that does not parse as a date is ignored and leaves both ends unchanged.
    if (!isIsoDate(next)) return
    val nextDate = toLocalDateOrNull(next) ?: return
    // If the stored start cannot be parsed, the picked date stands in for it, so the ordering
    // check below compares the date with itself and does not move the other end.
    val currentStart = toLocalDateOrNull(getStartDate(startDateState)) ?: nextDate
    val currentEnd = toLocalDateOrNull(getEndDate(endDateState)) ?: nextDate
    if (field == DateField.START) {
        setStartDate(startDateState, next)
        // Picking a start after the current end moves the end to the last day of the picked month.
        // Example: with the end on 31 March, a new start of 5 April sets the end to 30 April.
        setEndDate(endDateState, if (nextDate.isAfter(currentEnd)) monthEnd(next) else getEndDate(endDateState))
        // The limit is 366 rather than 365 days so that a span across a leap day still passes.
        // daysBetween returns 0 for unparsable text, which skips this check.
        if (daysBetween(getStartDate(startDateState), getEndDate(endDateState)) > 366L) {
            Uni.showToast("\u6bcf\u6279\u6700\u591a\u9009\u62e9\u4e00\u5e74\u65e5\u671f\u8303\u56f4\uff01")
            // The end becomes exactly one calendar year after the new start. Example: with the end
            // on 30 June of the next year, a start of 1 March gives 486 days, so the end becomes 1
            // March of the next year.
            setEndDate(endDateState, toDateText(nextDate.plusYears(1)))
            return
        }
    } else {
        setEndDate(endDateState, next)
        // Picking an end before the current start moves the start to the first day of the picked
        // month. Example: with the start on 10 May, an end of 20 April sets the start to 1 April.
        setStartDate(startDateState, if (nextDate.isBefore(currentStart)) monthStart(next) else getStartDate(startDateState))
        if (daysBetween(getStartDate(startDateState), getEndDate(endDateState)) > 366L) {
            Uni.showToast("\u6bcf\u6279\u6700\u591a\u9009\u62e9\u4e00\u5e74\u65e5\u671f\u8303\u56f4\uff01")
            // The start becomes exactly one calendar year before the new end, so the range again
            // measures 365 or 366 days.
            setStartDate(startDateState, toDateText(nextDate.minusYears(1)))
        }
    }
}

private fun openDatePicker(
    datePicker: DatePickerController,
    dateFieldState: MutableState<DateField>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    field: DateField
) {
    // Hides the soft keyboard so it does not cover the picker.
    Uni.hideKeyboard()
    // Records which end is being edited before opening the picker; onConfirm reads this state when
    // it fires instead of capturing the field, so the write must come first.
    setDateField(dateFieldState, field)
    val today = LocalDate.now()
    datePicker.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = if (field == DateField.START) getStartDate(startDateState) else getEndDate(endDateState),
            start = "1999-01-01",
            end = "${today.year + 1}-12-31",
            onConfirm = { picker ->
                adjustRange(startDateState, endDateState, getDateField(dateFieldState), picker.label.take(10))
            }
        )
    )
}

private fun copyDownloadLink(
    scope: CoroutineScope,
    exportFileId: MutableLongState,
    logger: Logger,
) {
    val fid = exportFileId.longValue
    // Guards against a missing file id, for example when an export response carried no usable id.
    if (fid <= 0L) {
        Uni.showFailToast("导出文件信息异常")
        return
    }
    scope.launch {
        try {
            val resp = withContext(Dispatchers.IO) {
                requestDownloadToken(fid)
            }
            // A non-200 code shows the server's msg, or a default text when msg is blank or
            // missing.
            if (responseCode(resp) != 200) {
                Uni.showFailToast(responseMsg(resp, "获取链接失败"))
                return@launch
            }
            // asString turns a numeric data field into text and any non-scalar value into the
            // empty string, which the blank check below rejects.
            val link = resp["data"].asString()
            if (link.isBlank()) {
                Uni.showFailToast("获取链接失败")
                return@launch
            }
            // Only a non-blank link reaches the clipboard, and the success toast follows the copy.
            Uni.setClipboardData(link)
            Uni.showSuccessToast("复制成功")
        } catch (e: Throwable) {
            logger.error("[BookManageExportInvestment] copy link failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun showExportSuccessDialog(
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    scope: CoroutineScope,
    exportFileId: MutableLongState,
    logger: Logger,
) {
    // Built from the state values at the moment the dialog opens; the bill-type part is the stored
    // value, not the shown label.
    val fileNameHint =
        "导出成功\n账单Excel表格下载链接: \n  " +
            "账本流水账单-${billType.value}-${startDate.value}--${endDate.value}.xlsx"
    Uni.showModal(
        title = "提示",
        content = fileNameHint,
        showCancel = true,
        cancelText = "取消",
        confirmText = "复制下载链接",
    ) { r ->
        if (r.confirm) copyDownloadLink(scope, exportFileId, logger)
    }
}

private fun doExport(
    scope: CoroutineScope,
    bookId: MutableLongState,
    logger: Logger,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<String>,
    exportFileId: MutableLongState,
    ) {
    // Reads the user through userService; a non-positive user id or book id stops the export
    // before any request or loading indicator.
    val uid = userService.user.userId
    if (uid <= 0L || bookId.longValue <= 0L) {
        Uni.showFailToast("页面参数错误")
        return
    }
    scope.launch {
        // The loading indicator is shown before the try block, and both the success path and the
        // catch block hide it.
        Uni.showLoading("正在导出账本流水")
        try {
            // The request is built from the state values at the moment the export runs, after the
            // confirm modal.
            val params = InvestmentExportRequest(
                    userId = uid,
                    bookId = bookId.longValue,
                    eType = billType.value,
                    dateType = dateType.value,
                    startDate = startDate.value,
                    endDate = endDate.value,
                    account = account.value,
                )
            val data = withContext(Dispatchers.IO) {
                requestInvestmentExport(params)
            }
            // Hidden before the code is checked, so the indicator is gone on every non-throwing
            // outcome.
            Uni.hideLoading()
            if (responseCode(data) == 200) {
                // asMap accepts a map, a JSON object or a JSON string, so payload may be null when
                // data is missing or in some other form.
                val payload = asMap(data["data"])
                val status = payload?.get("status").asInt()
                // A status of -1 means the file is still being generated; no id is stored and the
                // user is told to fetch it later from the export records.
                if (status == -1) {
                    Uni.showToast("正在生成中，请5分钟之后在导出记录中下载！")
                } else {
                    // With no payload, status reads as 0 and the id as 0, so the success dialog
                    // still opens, but copying then stops at the file-info failure toast.
                    exportFileId.longValue = payload?.get("id").asLong()
                    showExportSuccessDialog(
                        billType = billType,
                        startDate = startDate,
                        endDate = endDate,
                        scope = scope,
                        exportFileId = exportFileId,
                        logger = logger,
                    )
                }
            } else {
                Uni.showFailToast(responseMsg(data, "导出失败"))
            }
        } catch (e: Throwable) {
            logger.error(
                "[BookManageExportInvestment] export failed",
                e.message ?: "",
            )
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun confirmExport(
    scope: CoroutineScope,
    bookId: MutableLongState,
    logger: Logger,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<String>,
    exportFileId: MutableLongState,
    ) {
    // Only a confirm runs doExport; cancelling does nothing.
    Uni.showModal(
        title = "提示",
        content = "确定导出账本流水账单吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { r ->
        if (r.confirm) doExport(scope, bookId, logger, billType, dateType, startDate, endDate, account, exportFileId)
    }
}

private fun openExportRecord(
    navigateTo: (String, Map<String, Any>) -> Unit,
    bookId: MutableLongState,
) {
    navigateTo(
        "pages/book/manage/export/record/record",
        mapOf(
            "bookId" to bookId.longValue,
            "type" to "账本流水",
        ),
    )
}

private fun onTypeSelected(typeState: MutableState<String>, type: String) {
    typeState.value = type
}

/**
 * Fixes the edited field to START; the same holders are shared with onEndDateClick.
 */
private fun onStartDateClick(
    datePickerController: DatePickerController,
    activeDateField: MutableState<DateField>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>
) {
    openDatePicker(datePickerController, activeDateField, startDateState, endDateState, DateField.START)
}

private fun onEndDateClick(
    datePickerController: DatePickerController,
    activeDateField: MutableState<DateField>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>
) {
    openDatePicker(datePickerController, activeDateField, startDateState, endDateState, DateField.END)
}

@Composable
private fun AccountRow(
    account: String,
    cardBg: Color,
    inputBg: Color,
    titleColor: Color,
    textColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(cardBg),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "导出账户",
            modifier = Modifier
                .padding(start = 15.dp, end = 10.dp),
            color = titleColor,
            fontSize = getDisplayService().getFontSize(15f).sp
        )

        // weight(1f) lets the selector fill the width left after the title text. clip comes before
        // clickable, so the touch ripple follows the rounded corners, and the end padding sits
        // outside the clickable area.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(37.5.dp)
                .padding(end = 15.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(inputBg)
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long pay-type names are cut to one line with an ellipsis so the arrow icon stays
            // visible.
            Text(
                text = account,
                color = textColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Image(
                painter = painterResource(id = R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 5.dp)
                    .size(11.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
private fun SectionTitle(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 10.dp, bottom = 10.dp),
        color = color,
        fontSize = getDisplayService().getFontSize(13f).sp
    )
}

// Row of selectable bill types, each with a check mark showing the current selection.
@androidx.compose.runtime.Composable
private fun BillTypeRow(
    selectedType: String,
    cardBg: Color,
    textColor: Color,
    onSelect: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each option gets an equal share of the row's width through weight(1f).
        InvestmentBillTypes.forEachIndexed { index, type ->
            val horizontalArrangement = when (index) {
                0 -> Arrangement.Start
                InvestmentBillTypes.lastIndex -> Arrangement.End
                else -> Arrangement.Center
            }
            // clickable is applied before padding, so taps on the outer 15dp padding of the first
            // and last options still select them.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(55.dp)
                    .clickable { onSelect(type.value) }
                    .padding(
                        start = if (index == 0) 15.dp else 0.dp,
                        end = if (index == InvestmentBillTypes.lastIndex) 15.dp else 0.dp
                    ),
                horizontalArrangement = horizontalArrangement,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = type.label,
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(14F).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                SelectionCheck(
                    selected = selectedType == type.value,
                    modifier = Modifier.padding(start = 10.dp)
                )
            }
        }
    }
}

@androidx.compose.runtime.Composable
private fun SelectionCheck(
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    Image(
        painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
        contentDescription = null,
        modifier = modifier.size(20.dp),
        contentScale = ContentScale.Fit
    )
}

// Row with the date type selector on the left and the start/end date boxes on the right.
@Composable
private fun DateRangeWithTypeRow(
    dateType: String,
    startDate: String,
    endDate: String,
    cardBg: Color,
    textColor: Color,
    dividerColor: Color,
    onDateTypeClick: () -> Unit,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(cardBg),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The date-type group takes only the width its content needs; the date boxes in the second
        // Row take the rest through weight(1f).
        Row(
            modifier = Modifier
                .height(45.dp)
                .padding(start = 15.dp, end = 5.dp)
                .clickable { onDateTypeClick() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The bookkeeping date type is shown under the creation date label
            Text(
                text = if (dateType == "\u8bb0\u8d26\u65e5\u671f") "\u521b\u5efa\u65e5\u671f" else dateType,
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Icon(
                "\ueab5",
                13f,
                textColor,
                modifier = Modifier.padding(start = 5.dp)
            )
        }

        // End-aligned, so the two fixed-width date boxes stay against the right edge whatever the
        // date-type label's width.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 起始时间
            DateBox(startDate, cardBg, textColor, dividerColor, onStartClick)

            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.5.dp),
                color = textColor,
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.Center
            )

            // 结束时间
            DateBox(endDate, cardBg, textColor, dividerColor, onEndClick)
        }
    }
}

@Composable
private fun DateBox(text: String, backgroundColor: Color, textColor: Color, lineColor: Color, onClick: () -> Unit) {
    // Fixed at 115dp wide; text that does not fit beside the arrow is cut with an ellipsis.
    Row(modifier = Modifier
        .width(115.dp)
        .height(36.dp)
        .background(backgroundColor, RoundedCornerShape(4.dp))
        .border(0.5.dp, lineColor, RoundedCornerShape(4.dp))
        .clickable { onClick() }, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(text = text, color = textColor, fontSize = getDisplayService().getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Image(painter = painterResource(id = R.drawable.arrow_red), contentDescription = null, modifier = Modifier.padding(start = 5.dp).width(9.dp).height(6.dp), contentScale = ContentScale.Fit)
    }
}

@Composable
private fun ExportButton(buttonColor: Color, textColor: Color, onClick: () -> Unit) {
    // 86.7% of the available width, centered by the parent Box; clip comes before clickable so the
    // ripple keeps the pill shape.
    Box(modifier = Modifier
        .fillMaxWidth(0.867f)
        .height(45.dp)
        .clip(RoundedCornerShape(30.dp))
        .background(buttonColor)
        .clickable { onClick() }, contentAlignment = Alignment.Center) {
        Text(text = "导出账本流水", color = textColor, fontSize = getDisplayService().getFontSize(16f).sp, fontWeight = FontWeight.Bold)
    }
}

// A positive book id marks the route state as valid.
private fun Map<String, Any>.toInvestmentExportRouteState(): InvestmentExportRouteState { val source = routeSource(this); val bookId = source["bookId"].asLong(); return InvestmentExportRouteState(bookId, bookId > 0L) }

/**
 * 函数说明：读取路由参数的实际来源。
 *
 * 实现逻辑：优先取 param 字段，其次取 data 字段，二者都无法转换为 Map 时返回原始 Map。
 *
 * @param source 路由参数。
 * @return 实际使用的参数 Map。
 */
private fun routeSource(source: Map<String, Any?>): Map<String, Any?> {
    // Example: for a route map holding param with the value mapOf("bookId" to 5), the inner map is
    // returned and bookId reads as 5. A data field holding a JSON string is also accepted, because
    // asMap parses strings.
    return asMap(source["param"]) ?: asMap(source["data"]) ?: source
}

/**
 * 函数说明：获取默认日期范围。
 *
 * 实现逻辑：以当前系统日期计算本月首日和本月末日，并统一格式化成 ISO 日期文本。
 *
 * @return 起止日期组成的二元组，格式为 yyyy-MM-dd。
 */
private fun currentMonthRange(): Pair<String, String> {
    // Example: on the 17th of February in a non-leap year the range is the 1st to the 28th of
    // February.
    val now = LocalDate.now()
    val start = now.withDayOfMonth(1)
    val end = now.withDayOfMonth(now.lengthOfMonth())
    return toDateText(start) to toDateText(end)
}

/**
 * 函数说明：将任意 ISO 日期收敛到当月首日。
 *
 * 实现逻辑：日期可解析时取其所在月份首日，无法解析时原样返回。
 *
 * @param value 原始日期。
 * @return 当月首日或原始文本。
 */
private fun monthStart(value: String): String {
    val date = toLocalDateOrNull(value) ?: return value
    // Example: the 15th of any month becomes the 1st of that month; unparsable text comes back
    // unchanged.
    return toDateText(date.withDayOfMonth(1))
}

/**
 * 函数说明：将任意 ISO 日期收敛到当月末日。
 *
 * 实现逻辑：使用月份长度生成当月末日；日期无法解析时保留原始文本。
 *
 * @param value 原始日期。
 * @return 当月末日或原始文本。
 */
private fun monthEnd(value: String): String {
    val date = toLocalDateOrNull(value) ?: return value
    // lengthOfMonth handles leap years, so any day in February of a leap year maps to the 29th.
    return toDateText(date.withDayOfMonth(date.lengthOfMonth()))
}

/**
 * 函数说明：计算两个 ISO 日期之间相差的自然日数量。
 *
 * 实现逻辑：两个日期都能解析时返回绝对差值，任一日期非法时返回 0。
 *
 * @param start 起始日期。
 * @param end 截止日期。
 * @return 自然日差值。
 */
private fun daysBetween(start: String, end: String): Long {
    val startDate = toLocalDateOrNull(start) ?: return 0L
    val endDate = toLocalDateOrNull(end) ?: return 0L
    // abs makes the result independent of argument order; 1 January to 31 December of a non-leap
    // year gives 364.
    return abs(ChronoUnit.DAYS.between(startDate, endDate))
}

/**
 * 函数说明：判断给定字符串是否为可解析的 ISO 日期。
 *
 * 实现逻辑：复用日期解析函数，解析结果非空即视为合法。
 *
 * @param value 待判断文本。
 * @return 是否为 ISO 日期。
 */
private fun isIsoDate(value: String): Boolean = toLocalDateOrNull(value) != null

/**
 * 函数说明：安全解析 ISO 本地日期。
 *
 * 实现逻辑：截取 yyyy-MM-dd 前十位后调用 LocalDate.parse，解析失败返回 null。
 *
 * @param value 原始日期文本。
 * @return 可解析时返回 LocalDate，否则返回 null。
 */
private fun toLocalDateOrNull(value: String): LocalDate? {
    // Because only the first ten characters are parsed, a date followed by a time still parses. A
    // single-digit month or day fails, since LocalDate.parse needs the yyyy-MM-dd form.
    return runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
}

/**
 * 函数说明：把 LocalDate 格式化为 ISO 日期文本。
 *
 * 实现逻辑：直接调用 LocalDate 的 toString 输出标准 ISO 日期。
 *
 * @param date 本地日期。
 * @return yyyy-MM-dd 文本。
 */
private fun toDateText(date: LocalDate): String = date.toString()

/**
 * 函数说明：从接口响应中读取业务错误码。
 *
 * 实现逻辑：先读取 code，缺失或无法解析时再读取 status，并统一转换为整数。
 *
 * @param map 响应对象。
 * @return 业务错误码，缺失时为 0。
 */
private fun responseCode(map: Map<String, Any?>): Int {
    // The status value serves as the default for code, so it is used when code is missing or
    // unparsable. Example: {"code":"200"} and {"status":200} both give 200, and a map with neither
    // gives 0.
    return map["code"].asInt(map["status"].asInt())
}

/**
 * 函数说明：从接口响应中读取提示信息。
 *
 * 实现逻辑：读取 msg 字段并在为空白时回退到调用方给定默认文案。
 *
 * @param map 响应对象。
 * @param defaultValue 默认提示。
 * @return 可展示的响应文案。
 */
private fun responseMsg(map: Map<String, Any?>, defaultValue: String): String {
    // A numeric msg is turned into text; a blank or non-scalar msg gives defaultValue.
    return map["msg"].asString(defaultValue).ifBlank { defaultValue }
}

/**
 * 函数说明：把列表、数组、JSON 对象或单值转换为字符串列表。
 *
 * 实现逻辑：List、数组和 JSONObject 的值逐个转字符串并过滤空白项，非空白字符串包装成单元素列表，其余类型返回空列表。
 *
 * @param value 原始列表值。
 * @return 过滤空白后的字符串列表。
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        null, JSONObject.NULL -> emptyList()
        is List<*> -> value.mapNotNull { item -> item.asString().takeIf(String::isNotBlank) }
        is Array<*> -> value.mapNotNull { item -> item.asString().takeIf(String::isNotBlank) }
        is JSONObject -> {
            // Only the JSON object's values are kept; its keys are discarded.
            val map = value.toMap()
            map.values.mapNotNull { item -> item.asString().takeIf(String::isNotBlank) }
        }
        is String -> {
            if (value.isBlank()) {
                emptyList()
            } else {
                listOf(value)
            }
        }
        else -> emptyList()
    }
}

/**
 * 函数说明：将 JSON 对象或普通 Map 转换为 Kotlin Map。
 *
 * 实现逻辑：Map 的键统一转为字符串、JSONObject 转 toMap、String 尝试再转 JSONObject，其余类型返回 null。
 *
 * @param value 动态对象。
 * @return Map 结构或 null。
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        // Map keys are turned into strings, so a map keyed by numbers is still usable with string
        // lookups.
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * 函数说明：将 JSONObject 一级字段转换为 Map。
 *
 * 实现逻辑：遍历 JSONObject.keys，读取 opt 值并把 JSONObject.NULL 归一化为 null。
 *
 * @return Kotlin Map 表示。
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    // Only the top-level keys are converted; nested JSON objects and arrays stay as org.json
    // values, which the as* helpers handle case by case.
    return keys().asSequence().associateWith { key -> opt(key).let { value -> if (value == JSONObject.NULL) null else value } }
}

/**
 * 函数说明：把动态值安全转换为 Long。
 *
 * 实现逻辑：数值直接转 Long，字符串去除首尾空白后尝试解析，Boolean 按 1/0 处理，空值或无法解析时返回默认值。
 *
 * @param default 默认值，默认为 0。
 * @return Long 值。
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        // Long is checked before the general Number branch, so it is returned without conversion.
        // Double and Float are truncated toward zero, so 3.9 gives 3 and -3.9 gives -3.
        null, JSONObject.NULL -> default
        is Long -> this
        is Int -> toLong()
        is Double -> toLong()
        is Float -> toLong()
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * 函数说明：把动态值安全转换为 Int。
 *
 * 实现逻辑：数字直接转换，字符串去除首尾空白后尝试解析，Boolean 按 true 和 false 映射为 1 和 0，其余情况返回默认值。
 *
 * @param default 默认值，默认为 0。
 * @return Int 值。
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> default
        is Int -> this
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * 函数说明：把动态值安全转换为字符串。
 *
 * 实现逻辑：字符串原样返回，数字和布尔转字符串，空值及其他类型返回默认值。
 *
 * @param default 默认值，默认为 ""。
 * @return 字符串值。
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}
