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

private const val CUSTOM_DATE_PREFIX = "自定义日期-"

private const val CONTACT_DATE_RANGE_EVENT = "contact-info.dateRange"

private const val SET_CONTACT_DATE_RANGE_API = "accountBook/set/contact/dateRange"

/**
 * The page type for which a zero userId is accepted during loading.
 */
private const val SELECT_TYPE = "选择"

private const val NO_LIMIT_LABEL = "不限制"

private const val FIXED_DATE_LABEL = "选择固定日期"

private val StartDateOptions = listOf("不限制", "选择固定日期")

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

private val QuickEndOptions = EndDateOptions.filter { it != FIXED_DATE_LABEL }

private val DateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

@Composable
fun BookManageContactsDateRangePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    val logger = remember { Logger("BookManageContactsDateRangePage") }
    // Collecting dark mode here subscribes the page to theme changes, even though the value is not
    // read.
    getDisplayService().isDarkMode.collectAsState()
    // The bottom bar's background is a fixed color and does not follow dark mode.
    val themeColor = Color(0xFFC40000)
    val grayTextColor = colorResource(R.color.color_F0F0F0)
    val primaryColor = colorResource(R.color.color_FFFFFF)
    val separatorColor = colorResource(R.color.color_DCDCDC)
    val titleTextColor = colorResource(R.color.color_000000)
    val cancelTextColor = colorResource(R.color.color_A9A9A9)
    val confirmTextColor = colorResource(R.color.color_8B8B8B)

    // 0 means no book has been resolved yet; loading treats any value of 0 or less as invalid.
    var bookId by remember { mutableLongStateOf(0L) }
    var info by remember { mutableStateOf(DateRangeContactInfo()) }
    var pageType by remember { mutableStateOf("设置") }
    var datePickerField by remember { mutableStateOf<DateRangeField?>(null) }
    var pendingDatePickerField by remember { mutableStateOf<DateRangeField?>(null) }
    var selectorField by remember { mutableStateOf<DateRangeField?>(null) }
    // Keyed on params, so a new route resets the flag. Unsaved-change tracking then waits until
    // the new data has loaded.
    var isInitialized by remember(params) { mutableStateOf(false) }
    val selectorController = remember { SelectSingleController() }

    fun saveDateRange() {
        scope.launch {
            // The page closes only when the save succeeds. On failure it stays open with the
            // edited values.
            val saved = submitDateRange(bookId, pageType, info, logger)
            if (saved) {
                onBack()
            }
        }
    }

    fun closeDatePicker() {
        // Clear the queued field as well as the open one, or the effect above would reopen a
        // picker right after it closes.
        pendingDatePickerField = null
        datePickerField = null
    }

    fun onSelectorConfirm(result: SelectSingleResult) {
        // Ignore a confirm that arrives with no selector field set. A null result from
        // selectorResultInfo leaves info unchanged.
        val field = selectorField ?: return
        selectorResultInfo(field, info, result)?.let { nextInfo ->
            info = nextInfo
        }
    }

    fun fixedValueOf(field: DateRangeField): String =
        if (field == DateRangeField.FixedStart) info.startTime else info.endTime

    // 有待打开的日期选择器且当前没有打开时，延迟 80ms 再打开
    LaunchedEffect(datePickerField, pendingDatePickerField) {
        val pendingField = pendingDatePickerField
        if (datePickerField == null && pendingField != null) {
            delay(80)
            datePickerField = pendingField
            // Clear the queue only after the picker is shown, so the next run of this effect finds
            // nothing pending.
            pendingDatePickerField = null
        }
    }

    LaunchedEffect(params) {
        val route = routeSource(params)
        val routeBookId = asLong(route["bookId"])
        // A blank type is treated the same as a missing one and becomes "设置".
        val routeType = asString(route["type"], "设置").ifBlank { "设置" }
        val routeInfo = asMap(route["info"])?.let { toDateRangeContactInfo(it) }
        val routeUserId = asLong(route["userId"])
        // A missing or non-positive bookId in the route falls back to the book service's current
        // book.
        bookId = routeBookId.takeIf { it > 0L } ?: getBookService().bookId
        pageType = routeType
        var fetchedInfo = routeInfo ?: DateRangeContactInfo(userId = routeUserId)
        // Contact details are fetched only when both ids are positive. A null result leaves the
        // route info as it is.
        if (bookId > 0L && fetchedInfo.userId > 0L) {
            val fetchedDetail = withContext(Dispatchers.IO) { fetchContactInfo(bookId, fetchedInfo.userId) }
            if (fetchedDetail != null) {
                fetchedInfo = fetchedInfo.mergeMissingFrom(fetchedDetail)
            }
        }
        // In "选择" mode the page may run without a user id, but every mode needs a positive bookId.
        // On failure, info and isInitialized keep their defaults.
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
                                    currentState = info,
                                    isLoaded = isInitialized,
                                    params = params
                            ),
                    onSaveUnsavedChanges = ::saveDateRange
            )
            Box(
                modifier =
                    Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(grayTextColor)){
                // The bottom padding keeps the last rows scrollable above the bottom bar, which
                // overlays this list.
                LazyColumn(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(grayTextColor),
                    contentPadding = PaddingValues(bottom = 130.dp)
                ) {
                    item {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            DateRangeTitle(
                                    title = "可查看账本范围的开始时间",
                                    horizontalPadding = 21.dp,
                                    topPadding = 21.dp
                            )
                            DateRangeSingleSelectRow(
                                value = info.startKindLabel(startDate = "fixnodate"),
                                onClick = {
                                    selectorField = DateRangeField.StartQuick
                                    selectorController.open(
                                        selectedItem = info.startKindLabel(startDate = "fixnodate"),
                                        list = StartDateOptions
                                    )
                                }
                            )
                            // The start kind uses "fixadate" and the end kind uses "fixaday".
                            // These strings must match the values written in the picker's
                            // onConfirm, or the fixed-date row never appears.
                            if (info.startDate == "fixadate") {
                                DateRangeTitle(
                                        title = "选择固定的开始日期",
                                        horizontalPadding = 20.dp,
                                        topPadding = 20.dp
                                )
                                DateRangeSingleSelectRow(
                                    value = info.fixedStartDateDisplay(),
                                    onClick = { pendingDatePickerField = DateRangeField.FixedStart }
                                )
                            }

                            DateRangeTitle(
                                    title = "可查看账本范围的结束时间",
                                    horizontalPadding = 21.dp,
                                    topPadding = 21.dp
                            )
                            DateRangeSingleSelectRow(
                                value = info.endKindLabel(endDate = "fixnodate"),
                                onClick = {
                                    selectorField = DateRangeField.EndQuick
                                    selectorController.open(
                                        selectedItem = info.endKindLabel(endDate = "fixnodate"),
                                        list = EndDateOptions
                                    )
                                }
                            )
                            if (info.endDate == "fixaday") {
                                DateRangeTitle(title = "选择固定的结束日期")
                                DateRangeSingleSelectRow(
                                    value = info.fixedEndDateDisplay(),
                                    onClick = { pendingDatePickerField = DateRangeField.FixedEnd }
                                )
                            }
                        }
                    }
                }

                // The bar is aligned inside the same Box as the list, so it floats over the list's
                // bottom edge.
                DateRangeBottomBar(
                        backgroundColor = themeColor,
                        cancelTextColor = Color.White,
                        confirmTextColor = primaryColor,
                        secondaryLineColor = separatorColor,
                        onSave = ::saveDateRange,
                        modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }

        // The selector is shared by the start and end rows. selectorField records which row opened
        // it and is cleared on cancel or dismiss.
        SelectSingle(
                controller = selectorController,
                onConfirm = ::onSelectorConfirm,
                onCancel = { selectorField = null },
                onHide = { selectorField = null }
        )

        // The picker is drawn only while a field is open. The field captured here decides whether
        // start or end is written on confirm.
        datePickerField?.let { field ->
            // 没有固定日期时默认今天
            val initialDate = fixedValueOf(field).ifBlank { currentDateText() }

            Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                val minYearValue = 1999

                // 设置最大年份为当前年+5
                val maxYearValue = LocalDate.now().year + 5

                DatePickerSingle(
                    value = initialDate,
                    minYear = minYearValue,
                    maxYear = maxYearValue,
                    defaultValue = initialDate,
                    showClear = false,
                    onConfirm = { result ->
                        info = if (field == DateRangeField.FixedStart) {
                            // Confirming a start date also forces the start kind to fixed, so the
                            // chosen date is always shown and kept.
                            info.copy(startDate = "fixadate", startTime = result.date)
                        } else {
                            // This must stay "fixaday", the same marker checked for the end row
                            // above.
                            info.copy(endDate = "fixaday", endTime = result.date)
                        }
                        closeDatePicker()
                    },
                    onCancel = ::closeDatePicker,
                    onDismiss = ::closeDatePicker
                )
            }
        }
    }
}

@Composable
private fun DateRangeTitle(
    title: String,
    horizontalPadding: Dp = 20.dp,
    topPadding: Dp = 20.dp,
) {
    // Title text is lighter in dark mode; 0xFFA0A0A0 is used in dark mode and 0xFF8A8A8A in light
    // mode.
    val isDark = getDisplayService().isDarkMode.collectAsState().value
    val secondaryTextColor = if (isDark) Color(0xFFA0A0A0) else Color(0xFF8A8A8A)
    Text(
            text = title,
            modifier =
                    Modifier.padding(
                            start = horizontalPadding,
                            top = topPadding,
                            bottom = 12.dp
                    ),
            fontSize = 14.sp,
            color = secondaryTextColor
    )
}

@Composable
private fun DateRangeSingleSelectRow(value: String, onClick: () -> Unit) {
    val isDark = getDisplayService().isDarkMode.collectAsState().value
    val primaryTextColor = if (isDark) Color.White else Color(0xFF222222)
    val secondaryTextColor = if (isDark) Color(0xFFA0A0A0) else Color(0xFF8A8A8A)
    val primaryColor = colorResource(R.color.color_FFFFFF)
    // The whole 55dp row is clickable, not only the text.
    Box(
            modifier =
                    Modifier.fillMaxWidth()
                            .padding(horizontal = 20.dp)
                            .padding(bottom = 12.dp)
                            .height(55.dp)
                            .background(primaryColor, RoundedCornerShape(8.dp))
                            .clickable { onClick() },
            contentAlignment = Alignment.CenterStart
    ) {
        // The end padding of 44dp leaves room for the arrow so long values do not run under it.
        Text(
                text = value,
                modifier = Modifier.padding(start = 15.dp, end = 44.dp),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = primaryTextColor
        )
        Text(
                text = "›",
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 21.dp),
                fontSize = 20.sp,
                color = secondaryTextColor
        )
    }
}

@Composable
private fun DateRangeBottomBar(
    backgroundColor: Color,
    cancelTextColor: Color,
    confirmTextColor: Color,
    secondaryLineColor: Color,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bar is split into two equal halves, and only the right half saves. The left half holds
    // just the vertical divider at its right edge.
    Row(modifier = modifier.fillMaxWidth().background(backgroundColor)) {
        Box(modifier = Modifier.weight(1f).height(56.dp)) {
            Box(
                    modifier =
                            Modifier.align(Alignment.CenterEnd)
                                    .width(1.dp)
                                    .fillMaxHeight(0.58f)
                                    .background(secondaryLineColor)
            )
        }
        // This calls the same save as the nav bar's right button.
        Box(modifier = Modifier.weight(1f).height(56.dp).clickable(onClick = onSave)) {
            Text(
                    text = "保存",
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 15.sp,
                    color = confirmTextColor
            )
        }
    }
}

private val StartDateOptions = listOf(
    "不限制",
    "选择固定日期"
)

@Composable
fun BookManageContactsDateRangePage(onBack: () -> Unit) {
    var bookId by remember { mutableLongStateOf(0L) }
    var contactInfo by remember { mutableStateOf(DateRangeContactInfo()) }
    var saveMode by remember { mutableStateOf("保存") }
    var datePickerField by remember { mutableStateOf<DateRangeField?>(null) }
    var pendingField by remember { mutableStateOf<DateRangeField?>(null) }
    var selectorField by remember { mutableStateOf<DateRangeField?>(null) }
    var initializedBySticky by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val logger = rememberInjected<Logger>()
    val selectSingle = rememberInjected<SelectSingleController>()

    fun displayOf(field: DateRangeField): String = contactInfo.fieldValue(field).toDateDisplayLabel()
    fun fixedValueOf(field: DateRangeField): String = contactInfo.fieldValue(field).toFixedDateValue()

    fun validateDate(field: DateRangeField, date: String): Boolean {
        val result = validateDateRange(field, date, contactInfo)
        if (!result.ok) {
            Uni.showToast(result.message)
        }
        return result.ok
    }

    // Clearing pendingField too stops a queued field from reopening after an explicit close.
    fun closeDatePicker() {
        pendingField = null
        datePickerField = null
    }

    fun setFixedDate(field: DateRangeField, date: String) {
        // An invalid date leaves the picker open so the user can pick again.
        if (!validateDate(field, date)) return
        contactInfo = contactInfo.withField(field, "自定义日期-$date")
        closeDatePicker()
    }

    // Choosing a fixed date starts from today's date when it passes validation
    fun selectDateType(field: DateRangeField, option: String) {
        val today = currentDateText()
        val normalizedOption = when {
            field.isStartField() && option == "不限制" -> "不限制"
            field.isStartField() && validateDate(field, today) -> "自定义日期-$today"
            !field.isStartField() && option !in QuickEndOptions && validateDate(field, today) -> "自定义日期-$today"
            else -> option
        }
        // Only write when the value changes, so an unchanged pick does not replace the state.
        if (contactInfo.fieldValue(field) != normalizedOption) {
            contactInfo = contactInfo.withField(field, normalizedOption)
        }
    }

    fun openSelector(field: DateRangeField) {
        val options = if (field.isStartField()) StartDateOptions else EndDateOptions
        // Close any date picker so the selector and a picker are never shown together.
        closeDatePicker()
        selectorField = field
        selectSingle.open(
            SelectSingleOpenParams(
                defaultValue = displayOf(field),
                options = options,
            )
        )
    }

    fun openDatePicker(field: DateRangeField) {
        selectorField = null
        selectSingle.close()
        // Another field's picker is open: close it and keep this field pending
        if (datePickerField != null && datePickerField != field) {
            pendingField = field
            datePickerField = null
            return
        }
        pendingField = null
        datePickerField = field
    }

    fun onSelectorConfirm(result: SelectSingleResult) {
        // Confirmations that arrive with no selector field recorded are ignored.
        val field = selectorField ?: return
        // Prefer the label, since the options are plain labels. Fall back to value, and ignore a
        // blank result while still clearing the selector.
        val value = result.label.ifBlank { result.value }
        if (value.isNotBlank()) {
            selectDateType(field, value)
        }
        selectorField = null
    }

    fun validateBeforeSave(): Boolean {
        val checks = listOf(
            DateRangeField.StockStart,
            DateRangeField.SoldStart,
            DateRangeField.DailyStart,
        )
        // Start fields are checked before end fields, so the start-date message wins when both are
        // incomplete.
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

    fun saveDateRange() {
        if (!validateBeforeSave()) return
        // bookId is checked before the mode, so even the local "选择" path needs a valid book.
        if (bookId <= 0L) {
            Uni.showFailToast("页面参数错误")
            return
        }
        val info = contactInfo
        // In "选择" mode the range is only handed back through a sticky event. Nothing is sent to
        // the server, and no target userId is required.
        if (saveMode == "选择") {
            EventUtil.fireSticky("contact-info.dateRange", info.toRouteMap())
            onBack()
            return
        }
        if (info.userId <= 0L) {
            Uni.showFailToast("页面参数错误")
            return
        }
        scope.launch {
            Uni.showLoading("请稍后...")
            try {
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
                val response = withContext(Dispatchers.IO) {
                    dateRangeResponse(params)
                }
                // Hide the loading indicator before either result toast. The catch path hides it
                // as well.
                Uni.hideLoading()
                if (response.responseCode() == 200) {
                    // On success, both the contact-info and contacts listeners get the same route
                    // map.
                    EventUtil.fireSticky("contact-info.dateRange", info.toRouteMap())
                    EventUtil.fireSticky("contacts.init", info.toRouteMap())
                    Uni.showSuccessToast("保存成功")
                    // Wait so the success toast is visible before leaving the page.
                    delay(1000)
                    onBack()
                } else {
                    Uni.showFailToast(response.responseMessage("保存失败"))
                }
            } catch (e: Exception) {
                logger.error("[BookManageContactsDateRangePage] save date range error", e.message.orEmpty())
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }
}

// Lays out the stock and sold date-range sections, followed by a third section, as lazy list items.
fun LazyListScope.addDateRangeItems(
    color1: Color, color2: Color, color3: Color, color4: Color, color5: Color,
    contactInfo: MutableState<DateRangeContactInfo>,
    controller: SelectSingleController,
    startField: MutableState<DateRangeField>,
    endField: MutableState<DateRangeField>,
    pickerField: MutableState<DateRangeField>
) {
    // Each section is a separate lazy item. Its state reads happen inside the item's own content,
    // so a change to contactInfo recomposes only the items that read it.
    item {
        val displayStart = displayOf(contactInfo, DateRangeField.StockStart)
        val displayEnd = displayOf(contactInfo, DateRangeField.StockEnd)
        // The fixed values are read apart from the display text. The section gets both and uses
        // each for its own purpose.
        val fixedStart = fixedValueOf(contactInfo, DateRangeField.StockStart)
        val fixedEnd = fixedValueOf(contactInfo, DateRangeField.StockEnd)
        // Both sections pass the same start and end labels. Only the title and the hint, receive
        // date versus sale date, tell them apart.
        DateRangeSection(
            title = "库存",
            startLabel = "车辆开始日期",
            endLabel = "车辆结束日期",
            hint = "以收车日期计算",
            displayStart = displayStart,
            displayEnd = displayEnd,
            fixedStart = fixedStart,
            fixedEnd = fixedEnd,
            color1, color2, color3, color4, color5,
            onStartSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.StockStart) },
            onEndSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.StockEnd) },
            onStartPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.StockStart) },
            onEndPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.StockEnd) }
        )
    }
    // This mirrors the stock item, but every callback targets the Sold fields. Copying the stock
    // item without renaming those fields would make the sold controls edit the stock range.
    item {
        val displayStart = displayOf(contactInfo, DateRangeField.SoldStart)
        val displayEnd = displayOf(contactInfo, DateRangeField.SoldEnd)
        val fixedStart = fixedValueOf(contactInfo, DateRangeField.SoldStart)
        val fixedEnd = fixedValueOf(contactInfo, DateRangeField.SoldEnd)
        DateRangeSection(
            title = "已售",
            startLabel = "车辆开始日期",
            endLabel = "车辆结束日期",
            hint = "以销售日期计算",
            displayStart = displayStart,
            displayEnd = displayEnd,
            fixedStart = fixedStart,
            fixedEnd = fixedEnd,
            color1, color2, color3, color4, color5,
            onStartSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.SoldStart) },
            onEndSelect = { openSelector(controller, startField, endField, pickerField, contactInfo, DateRangeField.SoldEnd) },
            onStartPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.SoldStart) },
            onEndPick = { openDatePicker(controller, pickerField, endField, startField, DateRangeField.SoldEnd) }
        )
    }
    item {
        // The third section gets the same controller and field states, so every section shares one
        // selector and picker.
        thirdSectionItem(color1, color2, color3, color4, color5, contactInfo, controller, startField, endField, pickerField)
    }
}

/**
 * 日常记账的起止日期设置项
 */
private fun LazyListScope.dateRangeItem(
    redColor: Color,
    textColor: Color,
    subTextColor: Color,
    placeholderColor: Color,
    cardBg: Color,
    contactInfo: MutableState<DateRangeContactInfo>,
    controller: SelectSingleController,
    selectorField: MutableState<DateRangeField>,
    pickerField: MutableState<DateRangeField>,
    fixedField: MutableState<DateRangeField>,
) {
    // The whole daily start/end section is one lazy-list item, so both rows and their optional
    // fixed-date rows are recomposed and scrolled as a unit.
    item {
        val dailyStartDisplay = displayOf(contactInfo, DateRangeField.DailyStart)
        val dailyEndDisplay = displayOf(contactInfo, DateRangeField.DailyEnd)
        val dailyStartFixedDate = fixedValueOf(contactInfo, DateRangeField.DailyStart)
        val dailyEndFixedDate = fixedValueOf(contactInfo, DateRangeField.DailyEnd)
        // The remember blocks have no keys, so each lambda keeps the controller and state objects
        // from its first composition; passing new instances later will not reach these handlers.
        val onDailyStartClick = remember {
            { openSelector(controller, selectorField, pickerField, fixedField, contactInfo, DateRangeField.DailyStart) }
        }
        val onDailyEndClick = remember {
            { openSelector(controller, selectorField, pickerField, fixedField, contactInfo, DateRangeField.DailyEnd) }
        }
        val onDailyStartPick = remember {
            { openDatePicker(controller, fixedField, pickerField, selectorField, DateRangeField.DailyStart) }
        }
        val onDailyEndPick = remember {
            { openDatePicker(controller, fixedField, pickerField, selectorField, DateRangeField.DailyEnd) }
        }

        // The start and end rows share scopeName and note and differ only in their suffix, display
        // text, fixed value and handlers.
        DateRangeSection(
            scopeName = "日常记账",
            startSuffix = "开始日期",
            endSuffix = "结束日期",
            note = "以支出/收款日期计算",
            startDisplay = dailyStartDisplay,
            endDisplay = dailyEndDisplay,
            startValue = dailyStartFixedDate,
            endValue = dailyEndFixedDate,
            redColor = redColor,
            textColor = textColor,
            subTextColor = subTextColor,
            placeholderColor = placeholderColor,
            cardBg = cardBg,
            onStartClick = onDailyStartClick,
            onEndClick = onDailyEndClick,
            onStartPick = onDailyStartPick,
            onEndPick = onDailyEndPick,
        )
    }
}

/**
 * 清除选中的字段
 */
private fun clearFirstField(state: MutableState<DateRangeField>) {
    // Passing null clears the selection for the given state holder; this and clearSecondField do
    // the same thing and differ only in which state the caller passes.
    setSelectedField(state, null)
}

/**
 * 清除选中的字段
 */
private fun clearSecondField(state: MutableState<DateRangeField>) {
    setSelectedField(state, null)
}

/**
 * 当固定日期选择完成时，更新对应的数据和选择状态
 * @param field 要设置的字段
 * @param result 选择的日期结果
 */
private fun onFixedDatePicked(
    field: DateRangeField,
    contactInfo: MutableState<DateRangeContactInfo>,
    selectorField: MutableState<DateRangeField>,
    pickerField: MutableState<DateRangeField>,
    result: DatePickerSingleResult
) {
    // Only result.date is used from the picker result; the field, contact info and both selection
    // states are handed on so setFixedDate can store the date and update the selection together.
    setFixedDate(contactInfo, selectorField, pickerField, field, result.date)
}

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
        // The fixed-date row is shown only when the start selector's display text is exactly
        // "选择固定日期", so this literal must match what displayOf returns for that choice.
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
        // A 2.5dp gap separates the start group from the end group, including its fixed-date row
        // when that row is present.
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
        // Same exact-text check as the start row; if the display label changes, the end fixed-date
        // row stops appearing.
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
    // The Box has a fixed 55.dp height, and each child positions itself with align, so the left
    // and right groups overlap rather than sharing width.
    Box(
        Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 15.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The 120.dp end padding keeps this row clear of the right-aligned group, so only suffix
        // ellipsizes when the width runs short.
        Row(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth()
                // Leaves room for the right-aligned group
                .padding(end = 120.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Every font size goes through getDisplayService().getFontSize, so text scales by the
            // same rule as the rest of the app.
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

            // Only suffix carries an ellipsis overflow, so a long scope name stays whole and the
            // suffix is trimmed instead.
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
            // Aligned to End so the display value and note line up flush against the icon.
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Center
            ) {
                // Shown in redColor whenever display is anything other than "不限制", so only that
                // exact string gets the plain text colour.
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
            // The icon sits in a fixed 14.dp box so the text column ends at the same place
            // whatever the glyph's width.
            Box(Modifier.width(14.dp), contentAlignment = Alignment.Center) {
                Icon("\uEAB5", 14f, textColor)
            }
        }
    }
}

// 固定日期类型正文主行：标题 · 日期文字 · >
@Composable
private fun DateRangeFixedDateRow(title: String, value: String, textColor: Color, placeholderColor: Color, cardBg: Color, onClick: () -> Unit) {
    // The 75dp start padding indents the row past the title column of the rows above, and the
    // whole 55dp row is the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().height(55.dp).background(cardBg).clickable(onClick = onClick).padding(start = 75.dp, end = 15.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = textColor, fontSize = getDisplayService().getFontSize(14f).sp)
        // The weighted spacer takes all free width, so the title stays left and the value and
        // arrow stay pinned right.
        Spacer(Modifier.weight(1f))
        // A blank or whitespace-only value shows the placeholder "请选择" in placeholderColor instead
        // of empty text; one line with ellipsis keeps a long date from pushing the arrow off the
        // row.
        Text(text = value.ifBlank { "请选择" }, color = if (value.isBlank()) placeholderColor else textColor, fontSize = getDisplayService().getFontSize(16f).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.width(7.5.dp))
        Icon("\ueab5", 14f, textColor)
    }
}
/** 底部保存栏 */
@Composable
private fun DateRangeBottomBar(redColor: Color, whiteText: Color, cardBg: Color, borderColor: Color, onSave: () -> Unit, modifier: Modifier = Modifier) {
    // navigationBarsPadding is applied before the inner padding, so the 10dp bottom gap sits above
    // the system navigation bar, not under it.
    Column(
        modifier = modifier.fillMaxWidth().background(cardBg)
            .border(0.5.dp, borderColor)
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 21dp corner radius is half the 42dp height, which gives a pill-shaped button.
        Box(
            modifier = Modifier.fillMaxWidth(0.92f).height(42.dp).background(redColor, RoundedCornerShape(21.dp)).clickable(onClick = onSave),
            contentAlignment = Alignment.Center
        ) { Text(text = "保存", color = whiteText, fontSize = getDisplayService().getFontSize(17f).sp, fontWeight = FontWeight.Bold) }
    }
}

private val DateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

private fun validateDateRange(
    field: DateRangeField,
    date: String,
    info: DateRangeContactInfo
): DateValidationResult {
    if (isStartField(field)) {
        val pairedField = pairedEndField(field)
        val pairedRaw = info.fieldValue(pairedField)
        val pairedDate = toFixedDateValue(pairedRaw)
        // The end date limits the start only when it holds a fixed date; any other end value
        // leaves the start unchecked against it.
        if (toDateDisplayLabel(pairedRaw) == "选择固定日期" &&
            pairedDate.isNotBlank() &&
            date > pairedDate
        ) {
            return DateValidationResult(false, "开始日期不能超过结束日期")
        }
        // The upper bound applies to start fields only; end fields are never checked against it.
        if (date > maxDateText()) {
            return DateValidationResult(false, "开始日期不能超过${maxDateText()}")
        }
    } else {
        val pairedField = pairedStartField(field)
        val pairedRaw = info.fieldValue(pairedField)
        val pairedDate = toFixedDateValue(pairedRaw)
        // A blank start shows as "不限制" and has no fixed value, so the end date is then accepted as
        // is.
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

private fun toDateDisplayLabel(label: String): String {
    val trimmed = label.trim()
    if (trimmed.isBlank()) return "不限制"
    // Any value carrying the "自定义日期-" marker shows as the fixed-date label, whatever date follows
    // it.
    if (trimmed.contains("自定义日期-")) return "选择固定日期"
    return trimmed
}

private fun toFixedDateValue(value: String): String {
    val trimmed = value.trim()
    // Values without the marker give "", so callers treat them as having no fixed date.
    if (!trimmed.contains("自定义日期-")) return ""
    return trimmed.replace("自定义日期-", "")
}

private fun currentDateText(): String {
    return LocalDate.now().format(DateFormatter)
}

private fun maxDateText(): String {
    // The bound is the last day of the year five years after the current one, computed from the
    // system clock on every call.
    val nextYear = LocalDate.now().year + 5
    return "$nextYear-12-31"
}

private fun routeSource(source: Map<String, Any?>): Map<String, Any?> {
    // Responses may wrap the payload in "data"; when that is absent or not a map, the source
    // itself is read.
    return asMap(source["data"]) ?: source
}

internal fun toDateRangeContactInfo(source: Map<String, Any?>): DateRangeContactInfo {
    val realName = text(source, "realname", "rl")
    val nickname = text(source, "nickname", "nk")
    val alias = text(source, "userAlias")
    // The name falls back in the order alias, real name, nickname; each step applies only when the
    // previous one is blank.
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
        stockStart = text(source, "startDate", "sD"),
        stockEnd = text(source, "endDate", "eD"),
        soldStart = text(source, "soldStartDate"),
        soldEnd = text(source, "soldEndDate"),
        dailyStart = text(source, "dailyStartDate"),
        dailyEnd = text(source, "dailyEndDate")
    )
}

private fun responseCode(source: Map<String, Any?>): Int {
    // A missing or non-numeric code reads as 0.
    return asLong(source["code"] ?: source["status"]).toInt()
}

private fun responseMessage(source: Map<String, Any?>, default: String): String {
    return asString(source["msg"] ?: source["message"], default).ifBlank { default }
}

private fun value(source: Map<String, Any?>, primary: String, alias: String? = null): Any? {
    // A present alias key wins even when its value is null, and the primary key is then never
    // read.
    if (alias != null && source.containsKey(alias)) return source[alias]
    return source[primary]
}

private fun text(source: Map<String, Any?>, primary: String, alias: String? = null): String {
    return asString(value(source, primary, alias))
}

private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        // A string is parsed as a JSON object; unparsable text yields null instead of throwing.
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> value.toMap()
        is String -> runCatching { JSONObject(value).toMap() }.getOrNull()
        else -> null
    }
}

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

private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> default
        is String -> value
        else -> value.toString()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // Nested JSON values are converted recursively, so JSONObject.NULL becomes null at every
        // depth.
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (i in 0 until length()) {
        result += normalizeJsonValue(opt(i))
    }
    return result
}

private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
