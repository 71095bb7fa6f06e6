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
                    rightTextSize = 16,
                    onBack = onBack,
                    onRightClick = ::saveDateRange,
                    hasUnsavedChanges =
                            rememberHasUnsavedChanges(
                                    currentState = info,
                                    isLoaded = isInitialized,
                                    params = params
                            ),
                    onSave = ::saveDateRange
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
                showSearch = false,
                onConfirm = ::onSelectorConfirm,
                onCancel = { selectorField = null },
                onDismiss = { selectorField = null }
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
