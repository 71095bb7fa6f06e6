/*
 * Edits six date-range settings for one contact in an account book: a start and an end for stock,
 * sold and daily entries. Route params are parsed into a DateRangeContactInfo, merged with fetched
 * detail through mergeMissingFrom, and held in Compose state as raw stored strings. Each field
 * changes either through a single-select sheet of preset labels or through a date picker that
 * stores a prefixed fixed date, and validateDateRange checks every picked date against its paired
 * field. Saving fires a sticky event and returns when the page type is "选择"; otherwise it posts
 * the values and fires events on a 200 response. The helpers at the bottom coerce loosely typed
 * map, JSON and number values.
 */
package cn.valrorio.book.pages.book.manage.contacts.date_range

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.common.components.DatePickerSingleResult
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.navigationBarsPadding
import org.json.JSONArray
import org.json.JSONObject

/**
 * A stored value in the form "自定义日期-" followed by yyyy-MM-dd means a fixed date. setFixedDate,
 * selectDateType and the label helpers below write this text out literally, so any change to the
 * prefix has to be made in every one of those places.
 */
private const val CUSTOM_DATE_PREFIX = "自定义日期-"

/**
 * Key of the sticky event that carries the edited values back. saveDateRange writes the same key
 * as a literal.
 */
private const val CONTACT_DATE_RANGE_EVENT = "contact-info.dateRange"

private const val SET_CONTACT_DATE_RANGE_API = "accountBook/set/contact/dateRange"

private const val SELECT_TYPE = "选择"

private const val NO_LIMIT_LABEL = "不限制"

private const val FIXED_DATE_LABEL = "选择固定日期"

/**
 * A start field offers only these two choices. selectDateType turns any start choice other than
 * "不限制" into a fixed date of today when today passes validation.
 */
private val StartDateOptions = listOf("不限制", "选择固定日期")

/**
 * Preset end labels. A preset chosen here is stored as the label itself, not converted to a date.
 */
private val EndDateOptions = listOf(
    NO_LIMIT_LABEL,
    "最近两年",
    "最近一年",
    "最近半年",
    "最近三个月",
    "最近一个月",
    "只允许查看当月",
    FIXED_DATE_LABEL,
)

/**
 * End choices that are stored as plain labels. Any end option outside this list (here only
 * FIXED_DATE_LABEL) is converted to today's fixed date by selectDateType.
 */
private val QuickEndOptions = EndDateOptions.filter { it != FIXED_DATE_LABEL }

/**
 * Fixed dates are zero-padded yyyy-MM-dd, so the plain string comparisons in validateDateRange put
 * them in calendar order.
 */
private val DateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/**
 * params can hold the route directly or nest it under a "data" key, which routeSource unwraps.
 */
@Composable
fun BookManageContactsDateRangePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("BookManageContactsDateRangePage") }
    getDisplayService().isDarkMode.collectAsState()
    val themeColor = Color(0xFFC40000)
    val grayTextColor = colorResource(R.color.color_F0F0F0)
    val primaryColor = colorResource(R.color.color_FFFFFF)
    val separatorColor = colorResource(R.color.color_DCDCDC)
    val titleTextColor = colorResource(R.color.color_000000)
    val cancelTextColor = colorResource(R.color.color_A9A9A9)
    val confirmTextColor = colorResource(R.color.color_8B8B8B)

    // Stays 0 until the init effect resolves it. Both init and save treat a value of zero or less
    // as invalid.
    var bookId by remember { mutableLongStateOf(0L) }
    // Holds raw stored strings, either prefixed fixed dates or preset labels. Display text is
    // derived from them on each read.
    var info by remember { mutableStateOf(DateRangeContactInfo()) }
    var pageType by remember { mutableStateOf("设置") }
    // The field whose date picker is shown; null means no picker is composed.
    var datePickerField by remember { mutableStateOf<DateRangeField?>(null) }
    // A field queued to open once the current picker has been removed. The LaunchedEffect below
    // promotes it to datePickerField.
    var pendingDatePickerField by remember { mutableStateOf<DateRangeField?>(null) }
    // The field that the single-select sheet is editing. It is cleared on confirm, cancel and
    // hide.
    var selectorField by remember { mutableStateOf<DateRangeField?>(null) }
    // Keyed on params, so a new route resets it to false. rememberHasUnsavedChanges then waits
    // until fresh data has loaded before comparing.
    var isInitialized by remember(params) { mutableStateOf(false) }
    val selectorController = remember { SelectSingleController() }

    // A blank raw value shows as "不限制", a prefixed value shows as "选择固定日期", and any other label
    // passes through trimmed.
    fun displayOf(field: DateRangeField): String = toDateDisplayLabel(info.fieldValue(field))
    fun fixedValueOf(field: DateRangeField): String = toFixedDateValue(info.fieldValue(field))

    // Shows the validation message as a toast when the check fails and returns the ok flag, so
    // callers only need to branch on it.
    fun validateDate(field: DateRangeField, date: String): Boolean {
        val result = validateDateRange(field, date, info)
        if (!result.ok) {
            Uni.showToast(result.message)
        }
        return result.ok
    }

    // Clearing pendingDatePickerField too stops a queued field from reopening after an explicit close.
    fun closeDatePicker() {
        pendingDatePickerField = null
        datePickerField = null
    }

    // Stores the prefixed date only if it passes validation. When it fails, the picker stays open
    // so the user can choose again.
    fun setFixedDate(field: DateRangeField, date: String) {
        if (!validateDate(field, date)) return
        info = info.withField(field, "自定义日期-$date")
        closeDatePicker()
    }

    // Choosing a fixed date starts from today's date when it passes validation
    fun selectDateType(field: DateRangeField, option: String) {
        // Trace: a start field with "选择固定日期" and a valid today gives the prefix plus today. If
        // today is after the paired fixed end, validateDate shows a toast and the else branch
        // stores the bare label "选择固定日期". That label displays as a fixed-date row with a blank
        // date, which validateBeforeSave then blocks.
        val today = currentDateText()
        val normalizedOption = when {
            isStartField(field) && option == "不限制" -> "不限制"
            isStartField(field) && validateDate(field, today) -> "自定义日期-$today"
            !isStartField(field) && option !in QuickEndOptions && validateDate(field, today) -> "自定义日期-$today"
            else -> option
        }
        // Writes only when the stored value actually changes.
        if (info.fieldValue(field) != normalizedOption) {
            info = info.withField(field, normalizedOption)
        }
    }

    // The picker is closed first so the sheet and the picker are never shown together. The current
    // display label is passed in as the preselected option.
    fun openSelector(field: DateRangeField) {
        val options = if (isStartField(field)) StartDateOptions else EndDateOptions
        closeDatePicker()
        selectorField = field
        selectorController.open(
            SelectSingleOpenParams(
                value = displayOf(field),
                options = options,
            )
        )
    }

    // The selector sheet is dismissed first so that only one chooser is on screen.
    fun openDatePicker(field: DateRangeField) {
        selectorField = null
        selectorController.close()
        // Another field's picker is open: close it and keep this field pending
        if (datePickerField != null && datePickerField != field) {
            pendingDatePickerField = field
            datePickerField = null
            return
        }
        // No picker is open, or the same field's picker is: show it at once and drop any queued
        // field.
        pendingDatePickerField = null
        datePickerField = field
    }

    // The label is preferred and the value is the fallback. A blank result changes nothing, but
    // selectorField is still cleared.
    fun onSelectorConfirm(result: SelectSingleResult) {
        val field = selectorField ?: return
        val value = result.label.ifBlank { result.value }
        if (value.isNotBlank()) {
            selectDateType(field, value)
        }
        selectorField = null
    }

    // Start fields are checked before end fields. The first field in fixed-date mode with no date
    // stops the save and shows the toast that matches its side.
    fun validateBeforeSave(): Boolean {
        val checks = listOf(
            DateRangeField.StockStart,
            DateRangeField.SoldStart,
            DateRangeField.DailyStart,
        )
        checks.forEach {
            if (displayOf(it) == "选择固定日期" && fixedValueOf(it).isBlank()) {
                Uni.showToast("请选择开始日期")
                return false
            }
        }
        listOf(
            DateRangeField.StockEnd,
            DateRangeField.SoldEnd,
            DateRangeField.DailyEnd,
        ).forEach {
            if (displayOf(it) == "选择固定日期" && fixedValueOf(it).isBlank()) {
                Uni.showToast("请选择结束日期")
                return false
            }
        }
        return true
    }

    // The checks run in this order: blank fixed dates, then bookId, then mode. Select mode needs
    // no userId because it never calls the server.
    fun saveDateRange() {
        if (!validateBeforeSave()) return
        if (bookId <= 0L) {
            Uni.showFailToast("页面参数错误")
            return
        }
        // The current state is captured in a local, so the coroutine sends the values as they were
        // at the tap even if state changes during the request.
        val info = info
        if (pageType == "选择") {
            EventUtil.fireSticky("contact-info.dateRange", info.toRouteMap())
            onBack()
            return
        }
        if (info.userId <= 0L) {
            Uni.showFailToast("页面参数错误")
            return
        }
        // Every path through the coroutine hides the loading indicator, including cancellation.
        scope.launch {
            Uni.showLoading("请稍后...")
            try {
                // userId is the signed-in user and targetId is the contact being edited. Date
                // values are sent raw, including the fixed-date prefix.
                val params = mapOf(
                    "userId" to getUserService().user.userId,
                    "bookId" to bookId,
                    "targetId" to info.userId,
                    "startDate" to info.startDate,
                    "endDate" to info.endDate,
                    "soldStartDate" to info.soldStartDate,
                    "soldEndDate" to info.soldEndDate,
                    "dailyStartDate" to info.dailyStartDate,
                    "dailyEndDate" to info.dailyEndDate,
                )
                // postDateRange runs on the IO dispatcher, off the main thread.
                val response = withContext(Dispatchers.IO) {
                    postDateRange(params)
                }
                Uni.hideLoading()
                // responseCode reads "code" and falls back to "status". A missing code gives 0,
                // which counts as failure.
                if (responseCode(response) == 200) {
                    EventUtil.fireSticky("contact-info.dateRange", info.toRouteMap())
                    EventUtil.fireSticky("contacts.init", info.toRouteMap())
                    Uni.showSuccessToast("保存成功")
                    // Keeps the page open for one second after the success toast, then calls
                    // onBack.
                    delay(1000)
                    onBack()
                } else {
                    Uni.showFailToast(responseMessage(response, "保存失败"))
                }
            } catch (e: CancellationException) {
                Uni.hideLoading()
                throw e
            } catch (e: Exception) {
                logger.error("[BookManageContactsDateRangePage] save date range error", e.message.orEmpty())
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }

    // 有待打开的日期选择器且当前没有打开时，延迟 80ms 再打开
    LaunchedEffect(datePickerField, pendingDatePickerField) {
        val pendingField = pendingDatePickerField
        if (datePickerField == null && pendingField != null) {
            // The picker is always composed at the same spot. Switching fields directly would keep
            // the old picker instance, so the field passes through null first to remove it, and
            // the new one is composed fresh.
            delay(80)
            datePickerField = pendingField
            pendingDatePickerField = null
        }
    }

    // Re-runs whenever params change. It resolves the book, page type and contact, fetches detail
    // when both ids are known, then either accepts the result or leaves the page.
    LaunchedEffect(params) {
        val route = routeSource(params)
        val routeBookId = asLong(route["bookId"])
        // A missing or blank type falls back to "设置", which means save to the server.
        val routeType = asString(route["type"], "设置").ifBlank { "设置" }
        // The route's info may arrive as a map, a JSONObject or a JSON string. An unparseable
        // value yields null here.
        val routeInfo = asMap(route["info"])?.let { toDateRangeContactInfo(it) }
        val routeUserId = asLong(route["userId"])
        // The route's bookId is used only when it is positive; otherwise the book service's
        // current bookId is taken.
        bookId = routeBookId.takeIf { it > 0L } ?: getBookService().bookId
        pageType = routeType
        // Route info is the base when present. Otherwise only the route userId is known, and every
        // date starts blank, which reads as "不限制".
        var fetchedInfo = routeInfo ?: DateRangeContactInfo(userId = routeUserId)
        if (bookId > 0L && fetchedInfo.userId > 0L) {
            val fetchedDetail = withContext(Dispatchers.IO) { fetchContactInfo(bookId, fetchedInfo.userId) }
            if (fetchedDetail != null) {
                fetchedInfo = fetchedInfo.mergeMissingFrom(fetchedDetail)
            }
        }
        // Select mode may proceed with userId 0, but settings mode needs a contact. On failure
        // isInitialized stays false and the page backs out.
        if (bookId <= 0L || (pageType != SELECT_TYPE && fetchedInfo.userId <= 0L)) {
            Uni.showFailToast("页面参数错误")
            onBack()
        } else {
            info = fetchedInfo
            isInitialized = true
        }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // Children of this Box are stacked in order, so the select sheet and the date picker added
    // after the Column draw over the list.
    Box(
            modifier =
                    Modifier.customKeyboardPan()
                            .fillMaxSize()
                            .background(primaryColor)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            val pageTitle = "${info.displayName()}查看账本范围"
            NavBar(
                    title = pageTitle,
                    rightText = "保存",
                    rightTextFontSize = 16,
                    onBackClick = onBack,
                    onRightClick = ::saveDateRange,
                    confirmUnsavedChanges =
                            rememberHasUnsavedChanges(
                                    snapshot = info,
                                    isReady = isInitialized,
                                    resetKey = params
                            ),
                    onSaveUnsavedChanges = ::saveDateRange
            )
            Box(
                modifier =
                    Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(grayTextColor)){
                // The 130dp bottom padding lets the last section scroll clear of the bottom bar,
                // which is overlaid in the same Box.
                LazyColumn(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(grayTextColor),
                    contentPadding = PaddingValues(bottom = 130.dp)
                ) {
                    item {
                        DateRangeSection(
                            "库存", "车辆开始日期", "车辆结束日期", "以收车日期计算",
                            displayOf(DateRangeField.StockStart), displayOf(DateRangeField.StockEnd),
                            fixedValueOf(DateRangeField.StockStart), fixedValueOf(DateRangeField.StockEnd),
                            themeColor, titleTextColor, cancelTextColor, confirmTextColor, primaryColor,
                            onStartClick = { openSelector(DateRangeField.StockStart) },
                            onEndClick = { openSelector(DateRangeField.StockEnd) },
                            onStartPick = { openDatePicker(DateRangeField.StockStart) },
                            onEndPick = { openDatePicker(DateRangeField.StockEnd) },
                        )
                    }
                    item {
                        DateRangeSection(
                            "已售", "车辆开始日期", "车辆结束日期", "以销售日期计算",
                            displayOf(DateRangeField.SoldStart), displayOf(DateRangeField.SoldEnd),
                            fixedValueOf(DateRangeField.SoldStart), fixedValueOf(DateRangeField.SoldEnd),
                            themeColor, titleTextColor, cancelTextColor, confirmTextColor, primaryColor,
                            onStartClick = { openSelector(DateRangeField.SoldStart) },
                            onEndClick = { openSelector(DateRangeField.SoldEnd) },
                            onStartPick = { openDatePicker(DateRangeField.SoldStart) },
                            onEndPick = { openDatePicker(DateRangeField.SoldEnd) },
                        )
                    }
                    item {
                        DateRangeSection(
                            "日常记账", "开始日期", "结束日期", "以支出/收款日期计算",
                            displayOf(DateRangeField.DailyStart), displayOf(DateRangeField.DailyEnd),
                            fixedValueOf(DateRangeField.DailyStart), fixedValueOf(DateRangeField.DailyEnd),
                            themeColor, titleTextColor, cancelTextColor, confirmTextColor, primaryColor,
                            onStartClick = { openSelector(DateRangeField.DailyStart) },
                            onEndClick = { openSelector(DateRangeField.DailyEnd) },
                            onStartPick = { openDatePicker(DateRangeField.DailyStart) },
                            onEndPick = { openDatePicker(DateRangeField.DailyEnd) },
                        )
                    }
                }

                // Aligned to BottomCenter inside the weighted Box, so the bar floats over the list
                // instead of taking space in the Column.
                DateRangeBottomBar(themeColor, Color.White, primaryColor, separatorColor, ::saveDateRange, Modifier.align(Alignment.BottomCenter))
            }
        }

        // Cancel and hide both clear selectorField, so a later confirm cannot be applied to a
        // field left over from an earlier sheet.
        SelectSingle(
                controller = selectorController,
                onConfirm = ::onSelectorConfirm,
                onCancel = { selectorField = null },
                onHide = { selectorField = null }
        )

        // The picker exists only while a field is selected; closeDatePicker removes it by clearing
        // that field.
        datePickerField?.let { field ->
            // 没有固定日期时默认今天
            val initialDate = fixedValueOf(field).ifBlank { currentDateText() }
            Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                DatePickerSingle(
                    value = initialDate,
                    onConfirm = { result -> setFixedDate(field, result.date) },
                    onCancel = ::closeDatePicker,
                    onHide = ::closeDatePicker
                )
            }
        }
    }
}

/**
 * Lays out the start selector row, then the end selector row. Each row is followed by a fixed-date
 * row only while its display is "选择固定日期".
 */
@Composable
private fun DateRangeSection(
    scopeName: String,
    startSuffix: String,
    endSuffix: String,
    note: String,
    startDisplay: String,
    endDisplay: String,
    startValue: String,
    endValue: String,
    redColor: Color,
    textColor: Color,
    subTextColor: Color,
    placeholderColor: Color,
    cardBg: Color,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
    onStartPick: () -> Unit,
    onEndPick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DateRangeSelectorRow(
            scopeName,
            startSuffix,
            startDisplay,
            note,
            redColor,
            textColor,
            subTextColor,
            cardBg,
            onStartClick,
        )
        // The divider and the date row appear only in fixed-date mode. A blank startValue shows
        // the "请选择" placeholder.
        if (startDisplay == "选择固定日期") {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
            DateRangeFixedDateRow(
                "选择开始日期",
                startValue,
                textColor,
                placeholderColor,
                cardBg,
                onStartPick,
            )
        }
        Spacer(modifier = Modifier.height(2.5.dp))
        DateRangeSelectorRow(
            scopeName,
            endSuffix,
            endDisplay,
            note,
            redColor,
            textColor,
            subTextColor,
            cardBg,
            onEndClick,
        )
        if (endDisplay == "选择固定日期") {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
            )
            DateRangeFixedDateRow(
                "选择结束日期",
                endValue,
                textColor,
                placeholderColor,
                cardBg,
                onEndPick,
            )
        }
    }
}

// Clickable date-range selector card: the scope name and suffix on the left,
// the display value, note and icon on the right.
@Composable
private fun DateRangeSelectorRow(
    scopeName: String,
    suffix: String,
    display: String,
    note: String,
    redColor: Color,
    textColor: Color,
    subTextColor: Color,
    cardBg: Color,
    onClick: () -> Unit
) {
    // The left Row and the right group overlap inside this Box. The left Row's end padding keeps
    // long suffixes from running under the right group.
    Box(
        Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                // Leaves room for the right-aligned group
                .padding(end = 120.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                "查看",
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                color = textColor,
                maxLines = 1
            )

            Text(
                scopeName, fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                color = redColor,
                maxLines = 1
            )

            Text(
                suffix,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                color = textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Row(
            Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Center
            ) {
                // Any value other than "不限制" is drawn in the red colour, which marks a limit as
                // set.
                Text(
                    display,
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    lineHeight = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    color = if (display != "不限制") redColor else textColor,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
                Text(
                    note,
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    lineHeight = getDisplayService().getFontSize(11f).sp,
                    color = subTextColor,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
            Spacer(Modifier.width(7.5.dp))
            Box(Modifier.width(14.dp), contentAlignment = Alignment.Center) {
                Icon("\uEAB5", 14f, textColor)
            }
        }
    }
}

// 固定日期类型正文主行：标题 · 日期文字 · >
@Composable
private fun DateRangeFixedDateRow(title: String, value: String, textColor: Color, placeholderColor: Color, cardBg: Color, onClick: () -> Unit) {
    // The 75dp start padding indents this row under its selector row's label.
    Row(
        modifier = Modifier.fillMaxWidth().height(55.dp).background(cardBg).clickable(onClick = onClick).padding(start = 75.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = textColor, fontSize = getDisplayService().getFontSize(14f).sp)
        Spacer(Modifier.weight(1f))
        // A blank value shows "请选择" in the placeholder colour instead of an empty space.
        Text(text = value.ifBlank { "请选择" }, color = if (value.isBlank()) placeholderColor else textColor, fontSize = getDisplayService().getFontSize(16f).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.width(7.5.dp))
        Icon("\ueab5", 14f, textColor)
    }
}
/** 底部保存栏 */
@Composable
private fun DateRangeBottomBar(redColor: Color, whiteText: Color, cardBg: Color, borderColor: Color, onSave: () -> Unit, modifier: Modifier = Modifier) {
    // navigationBarsPadding keeps the button above the system navigation bar, with the bar's
    // background extending behind it.
    Column(
        modifier = modifier.fillMaxWidth().background(cardBg)
            .border(0.5.dp, borderColor)
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The corner radius of 21dp is half of the 42dp height, which gives the button fully
        // rounded ends.
        Box(
            modifier = Modifier.fillMaxWidth(0.92f).height(42.dp).background(redColor, RoundedCornerShape(21.dp)).clickable(onClick = onSave),
            contentAlignment = Alignment.Center
        ) { Text(text = "保存", color = whiteText, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * A start date fails if it is after the paired end's fixed date, or after maxDateText(). An end
 * date fails only if it is before the paired start's fixed date. Example: start "…-03-10" against
 * an end of "…-03-01" fails with the first message. An end date has no upper bound.
 */
private fun validateDateRange(
    field: DateRangeField,
    date: String,
    info: DateRangeContactInfo
): DateValidationResult {
    if (isStartField(field)) {
        val pairedField = pairedEndField(field)
        val pairedRaw = info.fieldValue(pairedField)
        val pairedDate = toFixedDateValue(pairedRaw)
        // pairedDate is non-blank only when the prefix is present, and the prefix always displays
        // as "选择固定日期". So this check and the one at 651 both mean "the paired field holds a fixed
        // date".
        if (toDateDisplayLabel(pairedRaw) == "选择固定日期" &&
            pairedDate.isNotBlank() &&
            date > pairedDate
        ) {
            return DateValidationResult(false, "开始日期不能超过结束日期")
        }
        if (date > maxDateText()) {
            return DateValidationResult(false, "开始日期不能超过${maxDateText()}")
        }
    } else {
        val pairedField = pairedStartField(field)
        val pairedRaw = info.fieldValue(pairedField)
        val pairedDate = toFixedDateValue(pairedRaw)
        if (toDateDisplayLabel(pairedRaw) != "不限制" &&
            pairedDate.isNotBlank() &&
            date < pairedDate
        ) {
            return DateValidationResult(false, "结束日期不能小于开始日期")
        }
    }
    return DateValidationResult(true)
}

private fun isStartField(field: DateRangeField): Boolean {
    return field == DateRangeField.StockStart ||
            field == DateRangeField.SoldStart ||
            field == DateRangeField.DailyStart
}

/**
 * Fields that are not end fields map to themselves. Callers here pass only end fields.
 */
private fun pairedStartField(field: DateRangeField): DateRangeField {
    return when (field) {
        DateRangeField.StockEnd -> DateRangeField.StockStart
        DateRangeField.SoldEnd -> DateRangeField.SoldStart
        DateRangeField.DailyEnd -> DateRangeField.DailyStart
        else -> field
    }
}

private fun pairedEndField(field: DateRangeField): DateRangeField {
    return when (field) {
        DateRangeField.StockStart -> DateRangeField.StockEnd
        DateRangeField.SoldStart -> DateRangeField.SoldEnd
        DateRangeField.DailyStart -> DateRangeField.DailyEnd
        else -> field
    }
}

/**
 * Maps a raw value to the label the UI compares against. The prefix is matched anywhere in the
 * string, not only at the start.
 */
private fun toDateDisplayLabel(label: String): String {
    val trimmed = label.trim()
    if (trimmed.isBlank()) return "不限制"
    if (trimmed.contains("自定义日期-")) return "选择固定日期"
    return trimmed
}

/**
 * replace strips every occurrence of the prefix. A preset label or blank input gives "", which
 * callers read as "no date chosen".
 */
private fun toFixedDateValue(value: String): String {
    val trimmed = value.trim()
    if (!trimmed.contains("自定义日期-")) return ""
    return trimmed.replace("自定义日期-", "")
}

private fun currentDateText(): String {
    return LocalDate.now().format(DateFormatter)
}

/**
 * Returns December 31 of the fifth year after the current year, written in the same yyyy-MM-dd
 * text form, so it compares directly with picked dates.
 */
private fun maxDateText(): String {
    val nextYear = LocalDate.now().year + 5
    return "$nextYear-12-31"
}

/**
 * Uses the nested "data" map when it can be read as a map; otherwise the params themselves are the
 * route.
 */
private fun routeSource(source: Map<String, Any?>): Map<String, Any?> {
    return asMap(source["data"]) ?: source
}

/**
 * The name falls back in this order: "name" or "na", then "userAlias", then "realname", then
 * "nickname". Each text field accepts either its long key or its short alias key.
 */
internal fun toDateRangeContactInfo(source: Map<String, Any?>): DateRangeContactInfo {
    val realName = text(source, "realname", "rl")
    val nickname = text(source, "nickname", "nk")
    val alias = text(source, "userAlias")
    val name = text(source, "name", "na").ifBlank {
        alias.ifBlank { realName.ifBlank { nickname } }
    }
    return DateRangeContactInfo(
        userId = asLong(value(source, "userId")),
        name = name,
        phone = text(source, "phone", "ph"),
        role = text(source, "role"),
        roleId = asLong(value(source, "roleId")),
        roleName = text(source, "roleName", "rN"),
        portrait = text(source, "portrait", "pt"),
        startDate = text(source, "startDate", "sD"),
        endDate = text(source, "endDate", "eD"),
        soldStartDate = text(source, "soldStartDate"),
        soldEndDate = text(source, "soldEndDate"),
        dailyStartDate = text(source, "dailyStartDate"),
        dailyEndDate = text(source, "dailyEndDate")
    )
}

/**
 * A numeric string such as "200" parses to 200. A missing code and status give 0.
 */
private fun responseCode(source: Map<String, Any?>): Int {
    return asLong(source["code"] ?: source["status"]).toInt()
}

/**
 * A blank message also falls back to default, not only a missing one.
 */
private fun responseMessage(source: Map<String, Any?>, default: String): String {
    return asString(source["msg"] ?: source["message"], default).ifBlank { default }
}

/**
 * A present alias key wins even when its value is null, and in that case the primary key is never
 * consulted.
 */
private fun value(source: Map<String, Any?>, primary: String, alias: String? = null): Any? {
    if (alias != null && source.containsKey(alias)) return source[alias]
    return source[primary]
}

private fun text(source: Map<String, Any?>, primary: String, alias: String? = null): String {
    return asString(value(source, primary, alias))
}

/**
 * Keys of plain maps are turned into strings with toString. A string that is not valid JSON
 * returns null instead of throwing.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Fractional numbers are truncated (3.9 becomes 3), booleans become 1 or 0, and " 12 " becomes 12.
 * A string such as "1.5" that is not a whole number gives default.
 */
internal fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> default
        is Long -> value
        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is Boolean -> if (value) 1L else 0L
        is String -> value.trim().toLongOrNull() ?: default
        else -> default
    }
}

/**
 * Non-string values go through toString, so the number 5 becomes "5". Only null and
 * JSONObject.NULL yield default.
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> default
        is String -> value
        else -> value.toString()
    }
}

/**
 * Nested objects and arrays are converted recursively. The LinkedHashMap keeps keys in the order
 * the JSONObject's iterator returns them.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

/**
 * Each element goes through normalizeJsonValue, so nested arrays become lists and nested objects
 * become maps.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (i in 0 until length()) {
        result += normalizeJsonValue(opt(i))
    }
    return result
}

/**
 * Turns JSONObject.NULL into Kotlin null, so callers can test for null alone after conversion.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
