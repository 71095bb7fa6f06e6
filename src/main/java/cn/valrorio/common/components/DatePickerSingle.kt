/*
 * Renders a bottom date-picker panel with year, month and day wheels, an optional column of
 * quick-date shortcuts and optional year filter entries, and reports the choice through onConfirm.
 * DatePickerSingle keeps all selection state in remembered MutableState objects and hands them to
 * top-level helpers. The LaunchedEffect and applyQuickRange rebuild every column from
 * selectedDateText through initDatePickerColumns. Wheel callbacks go through onYearChange,
 * onMonthChange or onDayChange, which rebuild the dependent columns and then write
 * selectedDateText back through syncDateFromPickerSelection. Filter strings sit ahead of the
 * numeric years in the year column; while one is selected, the month and day columns each hold one
 * blank entry and confirming returns the filter text.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService

import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Passed straight to PickerWheelColumn as its row height in dp and its visible row count for every
 * wheel in this file.
 */
private const val DATE_PICKER_SINGLE_ITEM_HEIGHT_DP = 32
private const val DATE_PICKER_SINGLE_VISIBLE_ITEM_COUNT = 5
private const val DATE_PICKER_SINGLE_NORMAL_FONT_SIZE = 14f
private const val DATE_PICKER_SINGLE_SELECTED_FONT_SIZE = 20f
/**
 * Fraction of the screen height in dp that the panel takes; the fallback below applies only when
 * the screen height is not positive.
 */
private const val DATE_PICKER_SINGLE_PANEL_HEIGHT_RATIO = 0.382f
private const val DATE_PICKER_SINGLE_FALLBACK_PANEL_HEIGHT_DP = 220f
/**
 * Start year used when startYear is not positive; the end year defaults to the current year plus
 * the offset below.
 */
private const val DATE_PICKER_SINGLE_DEFAULT_START_YEAR = 1999
private const val DATE_PICKER_SINGLE_DEFAULT_END_YEAR_OFFSET = 1
/**
 * Serves two roles: an empty selectedYearFilter means no filter is selected, and it is the only
 * entry of the month and day columns while a filter is selected.
 */
private const val DATE_PICKER_SINGLE_BLANK_OPTION = ""
private const val DATE_PICKER_SINGLE_DEFAULT_DATE_FORMAT = "yyyy-MM-dd"
/**
 * This is the only format string that changes behaviour: it hides the day column and trims results
 * to year and month.
 */
private const val DATE_PICKER_SINGLE_YEAR_MONTH_FORMAT = "yyyy-MM"

/**
 * Composes the picker panel and owns all of its state. Results leave only through onConfirm, and
 * each top button calls onHide after its own callback.
 */
@Composable
fun DatePickerSingle(
    value: String = "",
    startYear: Int = DATE_PICKER_SINGLE_DEFAULT_START_YEAR,
    endYear: Int = currentSingleYear() + DATE_PICKER_SINGLE_DEFAULT_END_YEAR_OFFSET,
    initialDate: String = "",
    dateFormat: String = DATE_PICKER_SINGLE_DEFAULT_DATE_FORMAT,
    tip: String = "",
    showQuickRange: Boolean = true,
    supportAvoidance: Boolean = true,
    yearFilterOptions: List<String> = emptyList(),
    onConfirm: (DatePickerSingleResult) -> Unit = {},
    onCancel: () -> Unit = {},
    onHide: () -> Unit = {}
) {
    // Only "yyyy-MM", in any letter case and with surrounding spaces, survives; every other string
    // becomes "yyyy-MM-dd", so the format works only as a two-way mode switch.
    val normalizedDateFormat = remember(dateFormat) {
        normalizeSingleDateFormat(dateFormat)
    }
    // Trimmed, blanks dropped and duplicates removed in first-seen order, because the count of
    // these entries decides which year-column indices count as filters.
    val normalizedYearFilterOptions = remember(yearFilterOptions) {
        normalizeSingleYearFilterOptions(yearFilterOptions)
    }
    // In this mode the day wheel is hidden, the day is pinned to 1 and the quick column is not
    // shown.
    val isYearMonthMode = normalizedDateFormat == DATE_PICKER_SINGLE_YEAR_MONTH_FORMAT
    // Rebuilt only when the year bounds change, so the range keeps the default end year computed
    // when it was first built.
    val range = remember(startYear, endYear) {
        resolveSinglePickerDateRange(startYear, endYear)
    }
    // initialDate wins when it is non-blank; for example initialDate "" and value " 2024/05/09 "
    // give "2024/05/09".
    val initialText = remember(initialDate, value) {
        initialDate.trim().ifEmpty { value.trim() }
    }
    // January 1 of the start year, which the picker shows when the initial text is empty or
    // contains "----".
    val fallbackInitialDate = range.start
    // An initial text that equals a filter entry exactly opens the picker with that filter
    // selected instead of a date.
    val initialYearFilter = remember(initialText, normalizedYearFilterOptions) {
        if (normalizedYearFilterOptions.contains(initialText)) initialText else DATE_PICKER_SINGLE_BLANK_OPTION
    }
    // The held text is always canonical yyyy-MM-dd clamped into the range; for example "2024/2/30"
    // becomes "2024-02-29". Because the state object is re-created when the key changes, changing
    // initialText or the years yields a new holder, which also re-keys the LaunchedEffect below.
    val selectedDateText = remember(initialText, startYear, endYear) {
        val initialDateInfo = resolveSingleInitialDateInfo(initialText, fallbackInitialDate, range)
        mutableStateOf(formatSingleDateText(initialDateInfo))
    }
    val selectedYearFilter = remember(initialYearFilter) { mutableStateOf(initialYearFilter) }
    // -1 means no shortcut is highlighted; every wheel change resets it to -1.
    val quickRangeIndex = remember { mutableStateOf(-1) }
    // These start empty and are filled by the LaunchedEffect, which runs after the first
    // composition, so the wheels are empty until it has run.
    val yearOptions = remember { mutableStateOf(listOf<String>()) }
    val monthOptions = remember { mutableStateOf(listOf<String>()) }
    val dayOptions = remember { mutableStateOf(listOf<String>()) }
    val selectedYearIndex = remember { mutableStateOf(0) }
    val selectedMonthIndex = remember { mutableStateOf(0) }
    val selectedDayIndex = remember { mutableStateOf(0) }
    // Collected as state so a theme switch recomposes the panel with the other colour set.
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    val panelColor = if (isDarkMode) Color(0xFF333333) else colorResource(id = R.color.color_DCDCDC)
    val surfaceColor = if (isDarkMode) Color(0xFF272727) else colorResource(id = R.color.color_FFFFFF)
    val textPrimaryColor = if (isDarkMode) Color(0xFFF0F0F0) else colorResource(id = R.color.color_272727)
    val hintColor = if (isDarkMode) Color(0xFF606060) else colorResource(id = R.color.color_A9A9A9)
    val dividerColor = if (isDarkMode) Color(0xFF333333) else colorResource(id = R.color.color_DCDCDC)
    val confirmColor = Color(0xFFC40000)
    val quickRangeOptions = listOf("昨天", "前天", "大前天", "上周日", "上周六", "上月初", "上月末")
    // The shortcuts produce full dates, so they are suppressed in year-month mode even when
    // showQuickRange is true.
    val shouldShowQuickRange = showQuickRange && !isYearMonthMode
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // For example, a screen height of 800 gives 305.6 dp; a height of 0 gives 220 dp.
    val panelHeight = LocalConfiguration.current.screenHeightDp
        .takeIf { it > 0 }
        ?.times(DATE_PICKER_SINGLE_PANEL_HEIGHT_RATIO)?.dp
        ?: DATE_PICKER_SINGLE_FALLBACK_PANEL_HEIGHT_DP.dp
    // A plain object whose identity stays the same for the life of this composition; the same
    // instance is given to notifyBottomPopupOpened and CustomKeyboardPanel.
    val ownerToken = remember { Any() }

    // Active for as long as the picker is composed, with blocked fixed to true.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("date-picker-single"),
        blocked = true,
        reason = "日期选择中"
    )

    // Keyed on selectedYearFilter.value, so choosing or clearing a filter on the year wheel
    // triggers a rebuild. The key is the selectedDateText holder, not its text, so wheel moves
    // that only change the text do not re-run this effect. When it does run after onYearChange,
    // the text has already been synced, because that handler writes it before returning.
    LaunchedEffect(normalizedDateFormat, normalizedYearFilterOptions, selectedYearFilter.value, startYear, endYear, selectedDateText) {
        // A filter that is no longer among the options is cleared first; otherwise
        // initDatePickerColumns would treat it as selected, fall back to index 0 and blank the
        // month and day columns.
        if (selectedYearFilter.value.isNotEmpty() && !normalizedYearFilterOptions.contains(selectedYearFilter.value)) {
            selectedYearFilter.value = DATE_PICKER_SINGLE_BLANK_OPTION
        }
        initDatePickerColumns(
            range = range,
            normalizedYearFilterOptions = normalizedYearFilterOptions,
            isYearMonthMode = isYearMonthMode,
            selectedDateText = selectedDateText,
            yearOptions = yearOptions,
            selectedYearFilter = selectedYearFilter,
            selectedYearIndex = selectedYearIndex,
            monthOptions = monthOptions,
            dayOptions = dayOptions,
            selectedMonthIndex = selectedMonthIndex,
            selectedDayIndex = selectedDayIndex
        )
    }

    // Keyed on the stable token, so it runs once per picker instance.
    LaunchedEffect(ownerToken) {
        notifyBottomPopupOpened(ownerToken)
    }

    // Always requested visible; closing depends on the caller reacting to onHide, which both top
    // buttons invoke.
    CustomKeyboardPanel(
        visible = true,
        panelHeight = panelHeight,
        supportAvoidance = supportAvoidance,
        enterDurationMillis = 260,
        exitDurationMillis = 220,
        ownerToken = ownerToken,
        onHide = onHide
    ) {
        // The safe-area inset is added to both the height and the bottom padding, so the content
        // area keeps panelHeight minus the fixed paddings.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(panelHeight + safeAreaBottom)
                .background(panelColor)
                .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 10.dp + safeAreaBottom)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Calls onCancel before onHide, so the caller sees the cancel before the hide.
                DatePickerSingleTopButton(
                    title = "取消",
                    textColor = textPrimaryColor,
                    backgroundColor = surfaceColor,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        onCancel()
                        onHide()
                    }
                )
                // Reads the state at click time, so the result reflects the latest wheel or
                // shortcut selection.
                DatePickerSingleTopButton(
                    title = "确定",
                    textColor = confirmColor,
                    backgroundColor = surfaceColor,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    onClick = {
                        val selectedDate = if (isYearFilterSelected(selectedYearFilter.value)) {
                            selectedYearFilter.value
                        } else {
                            // In year-month mode, "2024-05-01" is returned as "2024-05"; otherwise
                            // the yyyy-MM-dd text is returned as held.
                            formatSingleDateTextForResult(
                                rawDateText = selectedDateText.value,
                                yearMonthMode = isYearMonthMode
                            )
                        }
                        onConfirm(DatePickerSingleResult(selectedDate))
                        onHide()
                    }
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The quick column takes a fixed 86 dp on the left, and the wheel box takes the
                // rest.
                if (shouldShowQuickRange) {
                    Column(
                        modifier = Modifier
                            .width(86.dp)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(5.dp))
                            .background(surfaceColor)
                            .padding(horizontal = 6.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // Each position maps to the case with the same number in
                        // resolveSingleQuickDate, so this list and those cases must stay in the
                        // same order.
                        quickRangeOptions.forEachIndexed { index, option ->
                            val isSelected = quickRangeIndex.value == index
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                                    .clickable {
                                        // Overwrites any filter and rebuilds all columns from the
                                        // shortcut's date.
                                        applyQuickRange(
                                            index = index,
                                            quickRangeOptions = quickRangeOptions,
                                            range = range,
                                            quickRangeIndex = quickRangeIndex,
                                            selectedYearFilter = selectedYearFilter,
                                            selectedDateText = selectedDateText,
                                            normalizedYearFilterOptions = normalizedYearFilterOptions,
                                            isYearMonthMode = isYearMonthMode,
                                            yearOptions = yearOptions,
                                            selectedYearIndex = selectedYearIndex,
                                            monthOptions = monthOptions,
                                            dayOptions = dayOptions,
                                            selectedMonthIndex = selectedMonthIndex,
                                            selectedDayIndex = selectedDayIndex
                                        )
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = option,
                                    color = if (isSelected) confirmColor else textPrimaryColor,
                                    fontSize = getDisplayService().getFontSize(if (isSelected) 14f else 13f).sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
                // Left padding separates the wheels from the quick column only when that column is
                // shown.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(start = if (shouldShowQuickRange) 5.dp else 0.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(surfaceColor),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.Center),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Indices here cover the filter entries first and then the years, which
                        // onYearChange relies on to tell them apart.
                        DatePickerSingleWheelColumn(
                            options = yearOptions.value,
                            selectedIndex = selectedYearIndex.value,
                            modifier = Modifier.weight(1f),
                            onSelect = { index ->
                                onYearChange(
                                    index = index,
                                    normalizedYearFilterOptions = normalizedYearFilterOptions,
                                    range = range,
                                    isYearMonthMode = isYearMonthMode,
                                    selectedYearFilter = selectedYearFilter,
                                    quickRangeIndex = quickRangeIndex,
                                    selectedYearIndex = selectedYearIndex,
                                    yearOptions = yearOptions,
                                    monthOptions = monthOptions,
                                    dayOptions = dayOptions,
                                    selectedMonthIndex = selectedMonthIndex,
                                    selectedDayIndex = selectedDayIndex,
                                    selectedDateText = selectedDateText
                                )
                            }
                        )
                        // While a filter is selected, this column shows one blank entry and
                        // onMonthChange ignores the selection.
                        DatePickerSingleWheelColumn(
                            options = monthOptions.value,
                            selectedIndex = selectedMonthIndex.value,
                            modifier = Modifier.weight(1f),
                            onSelect = { index ->
                                onMonthChange(
                                    index = index,
                                    range = range,
                                    isYearMonthMode = isYearMonthMode,
                                    selectedYearFilter = selectedYearFilter,
                                    quickRangeIndex = quickRangeIndex,
                                    selectedMonthIndex = selectedMonthIndex,
                                    yearOptions = yearOptions,
                                    selectedYearIndex = selectedYearIndex,
                                    monthOptions = monthOptions,
                                    dayOptions = dayOptions,
                                    selectedDayIndex = selectedDayIndex,
                                    selectedDateText = selectedDateText
                                )
                            }
                        )
                        // The day column is left out in year-month mode, but dayOptions is still
                        // kept as ["01"] so the sync helpers find a value.
                        if (!isYearMonthMode) {
                            DatePickerSingleWheelColumn(
                                options = dayOptions.value,
                                selectedIndex = selectedDayIndex.value,
                                modifier = Modifier.weight(1f),
                                onSelect = { index ->
                                    onDayChange(
                                        index = index,
                                        selectedYearFilter = selectedYearFilter,
                                        quickRangeIndex = quickRangeIndex,
                                        selectedDayIndex = selectedDayIndex,
                                        range = range,
                                        isYearMonthMode = isYearMonthMode,
                                        yearOptions = yearOptions,
                                        selectedYearIndex = selectedYearIndex,
                                        monthOptions = monthOptions,
                                        selectedMonthIndex = selectedMonthIndex,
                                        dayOptions = dayOptions,
                                        selectedDateText = selectedDateText
                                    )
                                }
                            )
                        }
                    }
                    // The tip is drawn over the top of the wheel box and is shown only when it is
                    // non-blank after trimming.
                    if (tip.trim().isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .fillMaxWidth()
                                .height(34.dp)
                                .padding(top = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = tip.trim(),
                                color = hintColor,
                                fontSize = getDisplayService().getFontSize(14f).sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * A full-height rounded button filling its weighted share of the top row. Its font size goes
 * through getDisplayService().getFontSize with a base size of 14.
 */
@Composable
private fun DatePickerSingleTopButton(
    title: String,
    textColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = FontWeight.Normal,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(5.dp))
            .background(backgroundColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = title,
            color = textColor,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = fontWeight
        )
    }
}

/**
 * Wraps PickerWheelColumn with this picker's fixed sizes and fonts, turning each string into a
 * PickerItem whose value and label are the same text.
 */
@Composable
private fun DatePickerSingleWheelColumn(
    options: List<String>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit
) {
    val items = remember(options) { options.map { PickerItem(value = it, label = it) } }
    // The key changes when a column switches between a single entry, such as the blank filter
    // placeholder, and a real list, so Compose discards and recreates the wheel and any state it
    // remembers.
    key(options.size > 1) {
        PickerWheelColumn(
            items = items,
            selectedIndex = selectedIndex.coerceIn(0, (options.size - 1).coerceAtLeast(0)),
            modifier = modifier,
            showSelectionBackground = true,
            itemHeight = DATE_PICKER_SINGLE_ITEM_HEIGHT_DP.dp,
            visibleItemCount = DATE_PICKER_SINGLE_VISIBLE_ITEM_COUNT,
            normalFontSize = DATE_PICKER_SINGLE_NORMAL_FONT_SIZE,
            selectedFontSize = DATE_PICKER_SINGLE_SELECTED_FONT_SIZE,
            selectedFontWeight = FontWeight.Bold,
            onSelect = onSelect
        )
    }
}

/**
 * A blank or whitespace-only value counts as "no filter selected".
 */
private fun isYearFilterSelected(selectedYearFilter: String): Boolean {
    return selectedYearFilter.trim().isNotEmpty()
}

/**
 * For example [" A ", "", "A", "B"] becomes ["A", "B"]; the contains check runs against the list
 * being built.
 */
private fun normalizeSingleYearFilterOptions(options: List<String>): List<String> {
    return buildList {
        options.forEach { option ->
            val trimmed = option.trim()
            if (trimmed.isNotEmpty() && !contains(trimmed)) {
                add(trimmed)
            }
        }
    }
}

/**
 * Only two formats come out of this function, so the rest of the file compares against these two
 * constants.
 */
private fun normalizeSingleDateFormat(rawDateFormat: String): String {
    return if (rawDateFormat.trim().equals(DATE_PICKER_SINGLE_YEAR_MONTH_FORMAT, ignoreCase = true)) {
        DATE_PICKER_SINGLE_YEAR_MONTH_FORMAT
    } else {
        DATE_PICKER_SINGLE_DEFAULT_DATE_FORMAT
    }
}

/**
 * Non-positive bounds take the defaults, and reversed bounds are swapped; for example 2030 and
 * 2020 give 2020-01-01 to 2030-12-31. The range therefore always starts on January 1 and ends on
 * December 31.
 */
private fun resolveSinglePickerDateRange(startYear: Int, endYear: Int): DatePickerSingleDateRange {
    val currentYear = currentSingleYear()
    var normalizedStartYear = if (startYear > 0) startYear else DATE_PICKER_SINGLE_DEFAULT_START_YEAR
    var normalizedEndYear = if (endYear > 0) endYear else currentYear + DATE_PICKER_SINGLE_DEFAULT_END_YEAR_OFFSET
    if (normalizedStartYear > normalizedEndYear) {
        val temp = normalizedStartYear
        normalizedStartYear = normalizedEndYear
        normalizedEndYear = temp
    }
    return DatePickerSingleDateRange(
        start = DatePickerSingleDateInfo(
            year = normalizedStartYear,
            month = 1,
            day = 1
        ),
        end = DatePickerSingleDateInfo(
            year = normalizedEndYear,
            month = 12,
            day = 31
        )
    )
}

/**
 * Returns the fallback unchanged for empty input. Any other text is parsed, clamped into the range
 * and returned.
 */
private fun resolveSingleInitialDateInfo(
    sourceDateText: String,
    fallbackDate: DatePickerSingleDateInfo,
    range: DatePickerSingleDateRange
): DatePickerSingleDateInfo {
    // Slashes become dashes here; text containing "----" counts as empty and takes the fallback.
    val normalizedSource = normalizeSingleInputDateText(sourceDateText)
    if (normalizedSource.isEmpty()) {
        return fallbackDate
    }
    return clampSingleDateInfo(parseSingleDateInfo(normalizedSource), range)
}

/**
 * Shared by the initial-value path and the result formatter. It returns "" for blank text or text
 * containing "----", and otherwise the trimmed text with '/' replaced by '-'.
 */
private fun normalizeSingleInputDateText(rawDateText: String): String {
    val trimmedDateText = rawDateText.trim()
    if (trimmedDateText.isEmpty()) {
        return ""
    }
    if (trimmedDateText.contains("----")) {
        return ""
    }
    return trimmedDateText.replace('/', '-')
}

/**
 * Tolerant parsing: non-numeric segments are dropped before the positions are read, so "x-2024-5"
 * reads as 2024 and 5. A missing or non-positive year becomes 1970, and the month is clamped to
 * 1..12. The day is clamped to that month's length, so "2023-02-31" gives 2023-02-28 and "" gives
 * 1970-01-01.
 */
private fun parseSingleDateInfo(dateText: String): DatePickerSingleDateInfo {
    val parts = dateText.split('-', '/').mapNotNull { it.toIntOrNull() }
    val normalizedYear = parts.getOrNull(0)?.takeIf { it > 0 } ?: 1970
    val normalizedMonth = (parts.getOrNull(1) ?: 1).coerceIn(1, 12)
    val normalizedDay = (parts.getOrNull(2) ?: 1).coerceIn(1, daysInSingleMonth(normalizedYear, normalizedMonth))
    return DatePickerSingleDateInfo(
        year = normalizedYear,
        month = normalizedMonth,
        day = normalizedDay
    )
}

/**
 * Packs each date as yyyymmdd, so 2024-05-09 becomes 20240509; only the sign of the difference is
 * used by the callers.
 */
private fun compareSingleDateInfo(left: DatePickerSingleDateInfo, right: DatePickerSingleDateInfo): Int {
    val leftValue = left.year * 10000 + left.month * 100 + left.day
    val rightValue = right.year * 10000 + right.month * 100 + right.day
    return leftValue - rightValue
}

/**
 * Dates before the start snap to range.start, and dates after the end snap to range.end; for
 * example 1990-06-01 against a 1999 start gives 1999-01-01.
 */
private fun clampSingleDateInfo(
    target: DatePickerSingleDateInfo,
    range: DatePickerSingleDateRange
): DatePickerSingleDateInfo {
    if (compareSingleDateInfo(target, range.start) < 0) {
        return range.start
    }
    if (compareSingleDateInfo(target, range.end) > 0) {
        return range.end
    }
    return target
}

/**
 * One entry per year in the range, inclusive, as plain unpadded numbers.
 */
private fun generateSingleYearOptions(range: DatePickerSingleDateRange): List<String> {
    return (range.start.year..range.end.year).map(Int::toString)
}

/**
 * Months are limited to the start month in the start year and to the end month in the end year,
 * and are zero-padded to two digits. The maxOf guard keeps at least one month when the bounds
 * cross.
 */
private fun generateSingleMonthOptions(
    year: Int,
    range: DatePickerSingleDateRange
): List<String> {
    val minimumMonth = if (year == range.start.year) range.start.month else 1
    val maximumMonth = if (year == range.end.year) range.end.month else 12
    return (minimumMonth..maxOf(minimumMonth, maximumMonth)).map { it.toString().padStart(2, '0') }
}

/**
 * Days run from 1, or from the start day in the start month, to the month's length, or to the end
 * day in the end month, as two-digit strings. The maximum is capped at the month's length and
 * never falls below the minimum, so the list is never empty.
 */
private fun generateSingleDayOptions(
    year: Int,
    month: Int,
    range: DatePickerSingleDateRange
): List<String> {
    val minimumDay = if (year == range.start.year && month == range.start.month) {
        range.start.day
    } else {
        1
    }
    // From the calendar, so leap years are handled; for example February 2024 gives 29.
    val absoluteMaximumDay = daysInSingleMonth(year, month)
    val maximumDay = (if (year == range.end.year && month == range.end.month) {
        range.end.day
    } else {
        absoluteMaximumDay
    }).coerceAtMost(absoluteMaximumDay).coerceAtLeast(minimumDay)
    return (minimumDay..maximumDay).map { it.toString().padStart(2, '0') }
}

/**
 * Matches by numeric value, so "05" matches 5. A missing value yields index 0, so the first option
 * is selected rather than an invalid index.
 */
private fun findSingleOptionIndex(options: List<String>, value: Int): Int {
    val index = options.indexOfFirst { it.toIntOrNull() == value }
    return if (index >= 0) index else 0
}

/**
 * Exact string match, used for filter entries; a missing entry yields 0.
 */
private fun findSingleStringOptionIndex(options: List<String>, value: String): Int {
    val index = options.indexOfFirst { it == value }
    return if (index >= 0) index else 0
}

/**
 * The index is clamped into the list. Non-numeric entries, such as a filter label or the blank
 * placeholder, return the fallback.
 */
private fun getSingleOptionValue(options: List<String>, index: Int, fallback: Int): Int {
    if (options.isEmpty()) {
        return fallback
    }
    return options[index.coerceIn(0, options.lastIndex)].toIntOrNull() ?: fallback
}

/**
 * Always builds yyyy-MM-dd with a zero-padded month and day, and with the year printed as is, for
 * example 2024-05-09.
 */
private fun formatSingleDateText(dateInfo: DatePickerSingleDateInfo): String {
    return "${dateInfo.year}-${dateInfo.month.toString().padStart(2, '0')}-${dateInfo.day.toString().padStart(2, '0')}"
}

/**
 * Used only for the confirm result. Text that normalizes to empty is returned raw, and in
 * year-month mode only the first seven characters are kept.
 */
private fun formatSingleDateTextForResult(
    rawDateText: String,
    yearMonthMode: Boolean
): String {
    val normalizedDateText = normalizeSingleInputDateText(rawDateText)
    if (normalizedDateText.isEmpty()) {
        return rawDateText
    }
    if (yearMonthMode && normalizedDateText.length >= 7) {
        return normalizedDateText.substring(0, 7)
    }
    return normalizedDateText
}

/**
 * Derives every column and index from selectedDateText, or from the selected filter. It is the
 * full rebuild used by the LaunchedEffect and by applyQuickRange, and it never writes
 * selectedDateText.
 */
private fun initDatePickerColumns(
    range: DatePickerSingleDateRange,
    normalizedYearFilterOptions: List<String>,
    isYearMonthMode: Boolean,
    selectedDateText: MutableState<String>,
    yearOptions: MutableState<List<String>>,
    selectedYearFilter: MutableState<String>,
    selectedYearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    dayOptions: MutableState<List<String>>,
    selectedMonthIndex: MutableState<Int>,
    selectedDayIndex: MutableState<Int>
) {
    // The held text is re-parsed and clamped, so text outside the current range still lands on a
    // valid wheel position.
    val selectedDateInfo = clampSingleDateInfo(
        parseSingleDateInfo(selectedDateText.value),
        range
    )
    val regularYearOptions = generateSingleYearOptions(range)
    // Filter entries come first, so a year's index is offset by the number of filters.
    yearOptions.value = normalizedYearFilterOptions + regularYearOptions
    // With a filter selected, the wheel points at the filter and the other columns collapse to one
    // blank entry each; the date text is left untouched.
    if (isYearFilterSelected(selectedYearFilter.value)) {
        selectedYearIndex.value = findSingleStringOptionIndex(
            options = yearOptions.value,
            value = selectedYearFilter.value
        )
        monthOptions.value = listOf(DATE_PICKER_SINGLE_BLANK_OPTION)
        dayOptions.value = listOf(DATE_PICKER_SINGLE_BLANK_OPTION)
        selectedMonthIndex.value = 0
        selectedDayIndex.value = 0
        return
    }
    // findSingleOptionIndex ignores filter entries because they do not parse as integers, unless a
    // filter entry is itself a number equal to the year.
    selectedYearIndex.value = findSingleOptionIndex(yearOptions.value, selectedDateInfo.year)
    monthOptions.value = generateSingleMonthOptions(selectedDateInfo.year, range)
    selectedMonthIndex.value = findSingleOptionIndex(monthOptions.value, selectedDateInfo.month)
    // In year-month mode the day column is pinned to "01".
    if (isYearMonthMode) {
        dayOptions.value = listOf("01")
        selectedDayIndex.value = 0
        return
    }
    dayOptions.value = generateSingleDayOptions(
        year = selectedDateInfo.year,
        month = selectedDateInfo.month,
        range = range
    )
    selectedDayIndex.value = findSingleOptionIndex(dayOptions.value, selectedDateInfo.day)
}

/**
 * Reads the current wheel positions back into selectedDateText and does nothing while a filter is
 * selected. Missing or non-numeric values fall back to the range start's fields.
 */
private fun syncDateFromPickerSelection(
    range: DatePickerSingleDateRange,
    isYearMonthMode: Boolean,
    selectedYearFilter: MutableState<String>,
    yearOptions: MutableState<List<String>>,
    selectedYearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    selectedMonthIndex: MutableState<Int>,
    dayOptions: MutableState<List<String>>,
    selectedDayIndex: MutableState<Int>,
    selectedDateText: MutableState<String>
) {
    if (isYearFilterSelected(selectedYearFilter.value)) {
        return
    }
    val nextYear = getSingleOptionValue(yearOptions.value, selectedYearIndex.value, range.start.year)
    val nextMonth = getSingleOptionValue(monthOptions.value, selectedMonthIndex.value, range.start.month)
    val nextDay = if (isYearMonthMode) {
        1
    } else {
        getSingleOptionValue(dayOptions.value, selectedDayIndex.value, range.start.day)
    }
    selectedDateText.value = formatSingleDateText(
        DatePickerSingleDateInfo(year = nextYear, month = nextMonth, day = nextDay)
    )
}

/**
 * Handles a year-wheel move. It clears the shortcut highlight, then either switches into filter
 * mode or rebuilds the month and day columns for the new year. In the second case the previous
 * month and day are kept where they still exist and the date text is synced.
 */
private fun onYearChange(
    index: Int,
    normalizedYearFilterOptions: List<String>,
    range: DatePickerSingleDateRange,
    isYearMonthMode: Boolean,
    selectedYearFilter: MutableState<String>,
    quickRangeIndex: MutableState<Int>,
    selectedYearIndex: MutableState<Int>,
    yearOptions: MutableState<List<String>>,
    monthOptions: MutableState<List<String>>,
    dayOptions: MutableState<List<String>>,
    selectedMonthIndex: MutableState<Int>,
    selectedDayIndex: MutableState<Int>,
    selectedDateText: MutableState<String>
) {
    // Any manual wheel move means the date no longer matches a shortcut.
    quickRangeIndex.value = -1
    selectedYearIndex.value = index
    // The year filter options come first in the year column
    if (index in normalizedYearFilterOptions.indices) {
        // The chosen filter becomes the selection, and month and day collapse to blanks until a
        // numeric year is picked again.
        selectedYearFilter.value = yearOptions.value[index]
        monthOptions.value = listOf(DATE_PICKER_SINGLE_BLANK_OPTION)
        dayOptions.value = listOf(DATE_PICKER_SINGLE_BLANK_OPTION)
        selectedMonthIndex.value = 0
        selectedDayIndex.value = 0
        return
    }
    // A numeric year ends filter mode; this must happen before the sync call, which returns early
    // while a filter is set.
    selectedYearFilter.value = DATE_PICKER_SINGLE_BLANK_OPTION
    val nextYear = getSingleOptionValue(yearOptions.value, selectedYearIndex.value, range.start.year)
    // Read before monthOptions and dayOptions are replaced, so the old selection can be carried
    // over. Coming out of filter mode, the blank entries give the fallback 1.
    val currentMonth = getSingleOptionValue(monthOptions.value, selectedMonthIndex.value, 1)
    val currentDay = getSingleOptionValue(dayOptions.value, selectedDayIndex.value, 1)
    // Month lists can differ by year only at the range edges, so the old month is looked up again
    // and defaults to the first month if it is missing.
    val sanitizedMonth = generateSingleMonthOptions(nextYear, range)
    monthOptions.value = sanitizedMonth
    selectedMonthIndex.value = findSingleOptionIndex(sanitizedMonth, currentMonth)
    val sanitizedMonthValue = getSingleOptionValue(monthOptions.value, selectedMonthIndex.value, 1)
    if (isYearMonthMode) {
        dayOptions.value = listOf("01")
        selectedDayIndex.value = 0
    } else {
        // Day lists depend on the new year and month; for example, day 29 of February 2024 is not
        // in February 2023, so the selection falls back to index 0, which is day 01.
        val sanitizedDay = generateSingleDayOptions(nextYear, sanitizedMonthValue, range)
        dayOptions.value = sanitizedDay
        selectedDayIndex.value = findSingleOptionIndex(sanitizedDay, currentDay)
    }
    syncDateFromPickerSelection(
        range = range,
        isYearMonthMode = isYearMonthMode,
        selectedYearFilter = selectedYearFilter,
        yearOptions = yearOptions,
        selectedYearIndex = selectedYearIndex,
        monthOptions = monthOptions,
        selectedMonthIndex = selectedMonthIndex,
        dayOptions = dayOptions,
        selectedDayIndex = selectedDayIndex,
        selectedDateText = selectedDateText
    )
}

/**
 * Handles a month-wheel move. It is ignored in filter mode; otherwise it rebuilds the day column
 * for the new month and keeps the previous day when it still exists.
 */
private fun onMonthChange(
    index: Int,
    range: DatePickerSingleDateRange,
    isYearMonthMode: Boolean,
    selectedYearFilter: MutableState<String>,
    quickRangeIndex: MutableState<Int>,
    selectedMonthIndex: MutableState<Int>,
    yearOptions: MutableState<List<String>>,
    selectedYearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    dayOptions: MutableState<List<String>>,
    selectedDayIndex: MutableState<Int>,
    selectedDateText: MutableState<String>
) {
    if (isYearFilterSelected(selectedYearFilter.value)) {
        return
    }
    quickRangeIndex.value = -1
    selectedMonthIndex.value = index
    val nextYear = getSingleOptionValue(yearOptions.value, selectedYearIndex.value, range.start.year)
    // Read after the new index is stored, so this is the newly chosen month.
    val nextMonth = getSingleOptionValue(monthOptions.value, selectedMonthIndex.value, 1)
    if (isYearMonthMode) {
        dayOptions.value = listOf("01")
        selectedDayIndex.value = 0
    } else {
        // Taken from the old day list before it is replaced, so the day can be carried into the
        // new month when it still exists there.
        val currentDay = getSingleOptionValue(dayOptions.value, selectedDayIndex.value, 1)
        val sanitizedDay = generateSingleDayOptions(nextYear, nextMonth, range)
        dayOptions.value = sanitizedDay
        selectedDayIndex.value = findSingleOptionIndex(sanitizedDay, currentDay)
    }
    syncDateFromPickerSelection(
        range = range,
        isYearMonthMode = isYearMonthMode,
        selectedYearFilter = selectedYearFilter,
        yearOptions = yearOptions,
        selectedYearIndex = selectedYearIndex,
        monthOptions = monthOptions,
        selectedMonthIndex = selectedMonthIndex,
        dayOptions = dayOptions,
        selectedDayIndex = selectedDayIndex,
        selectedDateText = selectedDateText
    )
}

/**
 * Handles a day-wheel move. It is ignored in filter mode; otherwise it stores the index and syncs
 * the date text, because no other column depends on the day.
 */
private fun onDayChange(
    index: Int,
    selectedYearFilter: MutableState<String>,
    quickRangeIndex: MutableState<Int>,
    selectedDayIndex: MutableState<Int>,
    range: DatePickerSingleDateRange,
    isYearMonthMode: Boolean,
    yearOptions: MutableState<List<String>>,
    selectedYearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    selectedMonthIndex: MutableState<Int>,
    dayOptions: MutableState<List<String>>,
    selectedDateText: MutableState<String>
) {
    if (isYearFilterSelected(selectedYearFilter.value)) {
        return
    }
    quickRangeIndex.value = -1
    selectedDayIndex.value = index
    syncDateFromPickerSelection(
        range = range,
        isYearMonthMode = isYearMonthMode,
        selectedYearFilter = selectedYearFilter,
        yearOptions = yearOptions,
        selectedYearIndex = selectedYearIndex,
        monthOptions = monthOptions,
        selectedMonthIndex = selectedMonthIndex,
        dayOptions = dayOptions,
        selectedDayIndex = selectedDayIndex,
        selectedDateText = selectedDateText
    )
}

/**
 * Applies a shortcut: it highlights it, clears any filter, sets the date text to the shortcut date
 * clamped into the range, and then fully rebuilds the columns from that text.
 */
private fun applyQuickRange(
    index: Int,
    quickRangeOptions: List<String>,
    range: DatePickerSingleDateRange,
    quickRangeIndex: MutableState<Int>,
    selectedYearFilter: MutableState<String>,
    selectedDateText: MutableState<String>,
    normalizedYearFilterOptions: List<String>,
    isYearMonthMode: Boolean,
    yearOptions: MutableState<List<String>>,
    selectedYearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    dayOptions: MutableState<List<String>>,
    selectedMonthIndex: MutableState<Int>,
    selectedDayIndex: MutableState<Int>
) {
    // Clamped so an out-of-range index cannot leave the highlight pointing past the list.
    quickRangeIndex.value = index.coerceIn(0, quickRangeOptions.lastIndex)
    selectedYearFilter.value = DATE_PICKER_SINGLE_BLANK_OPTION
    // The text must be set before initDatePickerColumns, which reads it; clamping keeps shortcuts
    // inside a range that excludes them, for example a range ending last year.
    selectedDateText.value = formatSingleDateText(
        clampSingleDateInfo(resolveSingleQuickDate(quickRangeIndex.value), range)
    )
    initDatePickerColumns(
        range = range,
        normalizedYearFilterOptions = normalizedYearFilterOptions,
        isYearMonthMode = isYearMonthMode,
        selectedDateText = selectedDateText,
        yearOptions = yearOptions,
        selectedYearFilter = selectedYearFilter,
        selectedYearIndex = selectedYearIndex,
        monthOptions = monthOptions,
        dayOptions = dayOptions,
        selectedMonthIndex = selectedMonthIndex,
        selectedDayIndex = selectedDayIndex
    )
}

/**
 * Computes the date for each shortcut position from today's date at midnight; unknown indices
 * behave like index 0, one day back.
 */
private fun resolveSingleQuickDate(index: Int): DatePickerSingleDateInfo {
    val baseDate = todaySingleCalendar()
    return when (index) {
        0 -> toSingleDateInfo(addDays(baseDate, -1))
        1 -> toSingleDateInfo(addDays(baseDate, -2))
        2 -> toSingleDateInfo(addDays(baseDate, -3))
        3 -> {
            // Sunday is 1 and Saturday is 7 in Calendar. A Wednesday (4) gives an offset of -3,
            // which lands on the Sunday just past; on a Sunday the result goes back a full week to
            // the previous Sunday.
            val weekDay = baseDate.get(Calendar.DAY_OF_WEEK)
            val offset = if (weekDay == Calendar.SUNDAY) -7 else -(weekDay - Calendar.SUNDAY)
            toSingleDateInfo(addDays(baseDate, offset))
        }
        4 -> {
            // One day before the Sunday chosen by case 3. A Wednesday (4) gives -4, and a Sunday
            // gives -8.
            val weekDay = baseDate.get(Calendar.DAY_OF_WEEK)
            val offset = if (weekDay == Calendar.SUNDAY) -8 else -weekDay
            toSingleDateInfo(addDays(baseDate, offset))
        }
        // In January the month argument becomes -1, which GregorianCalendar resolves leniently to
        // December of the previous year.
        5 -> toSingleDateInfo(GregorianCalendar(baseDate.get(Calendar.YEAR), baseDate.get(Calendar.MONTH) - 1, 1))
        // Day 0 of the current month is the last day of the previous month
        6 -> toSingleDateInfo(GregorianCalendar(baseDate.get(Calendar.YEAR), baseDate.get(Calendar.MONTH), 0))
        else -> toSingleDateInfo(addDays(baseDate, -1))
    }
}

/**
 * Rebuilds the date from year, month and day only, dropping the time of day, so day arithmetic
 * starts from midnight of the current date.
 */
private fun todaySingleCalendar(): GregorianCalendar {
    val calendar = Calendar.getInstance()
    return GregorianCalendar(
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    )
}

/**
 * Adds the days to a clone, so the caller's base calendar stays unchanged and month and year
 * rollovers follow Calendar.add.
 */
private fun addDays(calendar: GregorianCalendar, offsetDays: Int): GregorianCalendar {
    return (calendar.clone() as GregorianCalendar).apply {
        add(Calendar.DAY_OF_MONTH, offsetDays)
    }
}

/**
 * Calendar months are 0-based, so 1 is added to get 1..12.
 */
private fun toSingleDateInfo(calendar: GregorianCalendar): DatePickerSingleDateInfo {
    return DatePickerSingleDateInfo(
        year = calendar.get(Calendar.YEAR),
        month = calendar.get(Calendar.MONTH) + 1,
        day = calendar.get(Calendar.DAY_OF_MONTH)
    )
}

/**
 * The month is converted to Calendar's 0-based form, and the result is that month's actual day
 * count.
 */
private fun daysInSingleMonth(year: Int, month: Int): Int {
    val calendar = GregorianCalendar(year, month - 1, 1)
    return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
}

/**
 * Taken when called, so the default end year follows the device clock each time it is evaluated.
 */
private fun currentSingleYear(): Int {
    return Calendar.getInstance().get(Calendar.YEAR)
}
