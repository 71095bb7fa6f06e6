/*
 * Shows a bottom sheet for picking a date range. It has a start field and an end field that share
 * one set of year, month and day wheels, plus a column of seven preset ranges and a button that
 * cycles through date types. All picker state lives in MutableState holders created in
 * DatePickerBoth and passed to top-level helpers, which read and rewrite them directly; dates are
 * stored as yyyy-MM-dd strings and parsed back into DatePickerBothDateInfo whenever a helper needs
 * numbers. A wheel change goes through onYearChange, onMonthChange or onDayChange into
 * syncActiveDateFromSelection, which writes the active field and then calls syncDateRangeBoundary
 * to move the other field when the two cross. When the active field, date type or preset changes,
 * initDatePickerColumns rebuilds the wheel lists from the active date. In yyyy-MM mode the day
 * wheel is hidden and the day is pinned to the first of the month for the start field and the last
 * day for the end field.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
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
 * Values held in activeDateField that tell which of the two fields the wheels are editing. Any
 * other number passed as initialActiveDateField is treated as the start field.
 */
private const val DATE_PICKER_BOTH_START_FIELD = 0

private const val DATE_PICKER_BOTH_END_FIELD = 1

/**
 * Fallback first year of the picker range. It is used as the parameter default and again whenever
 * startYear is not positive.
 */
private const val DATE_PICKER_BOTH_DEFAULT_START_YEAR = 1999

/**
 * Added to the current calendar year to get the default last year, so the default range reaches
 * one year ahead. It is also used when endYear is not positive.
 */
private const val DATE_PICKER_BOTH_DEFAULT_END_YEAR_OFFSET = 1

/**
 * The only format that switches the picker into year-month mode; normalizeDateFormat maps every
 * other string to the full-date format.
 */
private const val DATE_PICKER_BOTH_YEAR_MONTH_FORMAT = "yyyy-MM"

/**
 * Format given to plain dateTypeOptions entries and to any config whose format is not recognized.
 */
private const val DATE_PICKER_BOTH_DEFAULT_DATE_FORMAT = "yyyy-MM-dd"

/**
 * Date type used by the last-resort entry in normalizeDateTypeConfigList and as the default for
 * the dateType parameter.
 */
private const val DATE_PICKER_BOTH_DEFAULT_DATE_TYPE = ""

/**
 * Resolves the date type list, the selectable range and the two initial dates, keeps the wheel
 * lists in local state, and renders the sheet inside CustomKeyboardOverlay. onConfirm receives
 * both dates formatted for the current format plus the selected type, and it is followed by onHide
 * on the same click.
 */
@Composable
fun DatePickerBoth(
    value: String = "",
    tip: String = "",
    dateTypeOptions: List<String> = listOf(""),
    dateTypeConfigList: List<DatePickerBothDateTypeConfig> = emptyList(),
    dateType: String = DATE_PICKER_BOTH_DEFAULT_DATE_TYPE,
    startYear: Int = DATE_PICKER_BOTH_DEFAULT_START_YEAR,
    endYear: Int = currentYear() + DATE_PICKER_BOTH_DEFAULT_END_YEAR_OFFSET,
    initialStartDate: String = "",
    initialEndDate: String = "",
    initialActiveDateField: Int = DATE_PICKER_BOTH_START_FIELD,
    supportAvoidance: Boolean = true,
    dateFieldBorderColor: Color? = null,
    highlightedDateType: String = "",
    highlightedDateTypeColor: Color? = null,
    highlightedDateTypeFontWeight: FontWeight = FontWeight.Normal,
    onConfirm: (DatePickerBothResult) -> Unit = {},
    onDateTypeChange: (String) -> Unit = {},
    onHide: () -> Unit = {}
) {
    // Config list with blank and duplicate types removed, rebuilt only when either input list
    // changes. Explicit configs take priority; dateTypeOptions is consulted only when no config
    // survives.
    val displayDateTypeConfigList = remember(dateTypeConfigList, dateTypeOptions) {
        normalizeDateTypeConfigList(dateTypeConfigList, dateTypeOptions)
    }
    // Type names in config order, which is also the order the date type button cycles through.
    val displayDateTypeOptions = remember(displayDateTypeConfigList) {
        displayDateTypeConfigList.map { it.dateType }
    }
    // Config that seeds the selected type and format: the entry whose type equals the trimmed
    // dateType parameter, otherwise the first entry. Surrounding spaces in dateType are therefore
    // ignored when matching.
    val defaultDateTypeConfig = remember(displayDateTypeConfigList, dateType) {
        displayDateTypeConfigList.firstOrNull { it.dateType == dateType.trim() }
            ?: displayDateTypeConfigList.first()
    }
    // Range from January 1st of startYear to December 31st of endYear. Non-positive years fall
    // back to the defaults, and inverted years are swapped.
    val pickerDateRange = remember(startYear, endYear) {
        resolvePickerDateRange(startYear, endYear)
    }
    // Fallback values for the two fields when their initial text is empty.
    val rangeStartDate = pickerDateRange.start
    val rangeEndDate = pickerDateRange.end
    // Reset to the seeding config whenever that config changes, which discards a type chosen
    // earlier with the button.
    val selectedDateType = remember(defaultDateTypeConfig) {
        mutableStateOf(defaultDateTypeConfig.dateType)
    }
    val selectedDateFormat = remember(defaultDateTypeConfig) {
        mutableStateOf(defaultDateTypeConfig.dateFormat)
    }
    // Start date state as a yyyy-MM-dd string, recreated whenever initialStartDate or either year
    // bound changes. Empty input gives the range start; other input is normalized, parsed and
    // clamped into the range, so "2024/3" becomes 2024-03-01.
    val selectedStartDate = remember(
        initialStartDate,
        startYear,
        endYear
    ) {
        mutableStateOf(
            formatDateText(
                resolveInitialDateInfo(
                    sourceDateText = initialStartDate,
                    fallbackDate = rangeStartDate,
                    range = pickerDateRange
                )
            )
        )
    }
    // End date state, built the same way as the start date. Empty input gives December 31st of the
    // last range year.
    val selectedEndDate = remember(
        initialEndDate,
        startYear,
        endYear
    ) {
        mutableStateOf(
            formatDateText(
                resolveInitialDateInfo(
                    sourceDateText = initialEndDate,
                    fallbackDate = rangeEndDate,
                    range = pickerDateRange
                )
            )
        )
    }
    // Only the end-field value is kept as given; every other number, including out-of-range ones,
    // selects the start field.
    val activeDateField = remember(initialActiveDateField) {
        mutableStateOf(
            if (initialActiveDateField == DATE_PICKER_BOTH_END_FIELD) {
                DATE_PICKER_BOTH_END_FIELD
            } else {
                DATE_PICKER_BOTH_START_FIELD
            }
        )
    }
    // Index of the highlighted preset, or -1 when none is highlighted. Any wheel movement resets
    // it to -1, because the dates then no longer match the preset.
    val selectedQuickDateIndex = remember { mutableStateOf(-1) }
    // Wheel lists and selected indices. They are filled by initDatePickerColumns from the
    // LaunchedEffect below and by the change handlers, so they are empty until that effect first
    // runs.
    val yearOptions = remember { mutableStateOf<List<String>>(emptyList()) }
    val yearIndex = remember { mutableStateOf(0) }
    val monthOptions = remember { mutableStateOf<List<String>>(emptyList()) }
    val monthIndex = remember { mutableStateOf(0) }
    val dayOptions = remember { mutableStateOf<List<String>>(emptyList()) }
    val dayIndex = remember { mutableStateOf(0) }
    val sheetColor = colorResource(id = R.color.color_DCDCDC)
    val panelColor = colorResource(id = R.color.color_FFFFFF)
    val textColor = colorResource(id = R.color.color_272727)
    // A caller-supplied color replaces the default border of the inactive date box; the active box
    // always uses activeColor.
    val resolvedDateFieldBorderColor = dateFieldBorderColor ?: colorResource(id = R.color.color_DCDCDC)
    // Fixed accent used for the confirm button, the active date box and the selected preset.
    val activeColor = Color(0xFFC40000)
    // Seven entries, one for each index from 0 to 6 that quickDateRange handles.
    val quickDateOptions = listOf("", "", "", "", "", "", "")
    // Extra bottom space from customKeyboardSafeAreaBottom. It is added both to the sheet's bottom
    // padding and to the height reported for avoidance.
    val bottomOverlaySafeAreaBottom = customKeyboardSafeAreaBottom()
    // Matches the sheet content: the 55, 40 and 225 dp rows plus 10 dp of bottom padding make 330,
    // and the same safe-area amount is added on top.
    val bottomSheetHeight = 330.dp + bottomOverlaySafeAreaBottom
    // Owner created for this sheet and passed to PromptBlockEffect for as long as the sheet stays
    // composed.
    val sheetOwner = rememberPromptBlockOwner("date-picker-both")
    PromptBlockEffect(sheetOwner, true, "")
    // Reports the same height the sheet occupies, together with the caller's supportAvoidance
    // flag.
    CustomKeyboardAvoidanceEffect(
        visible = true,
        panelHeight = bottomSheetHeight,
        supportAvoidance = supportAvoidance
    )
    // Rebuilds the wheels on first composition and whenever the type, format, active field or year
    // bounds change. The click handlers also call initDatePickerColumns directly, so a change
    // shows at once and is then rebuilt again here from the same state.
    LaunchedEffect(selectedDateType.value, selectedDateFormat.value, activeDateField.value, startYear, endYear) {
        initDatePickerColumns(
            range = pickerDateRange,
            activeDateField = activeDateField,
            startDate = selectedStartDate,
            endDate = selectedEndDate,
            yearOptions = yearOptions,
            yearIndex = yearIndex,
            monthOptions = monthOptions,
            monthIndex = monthIndex,
            selectedDateFormat = selectedDateFormat,
            dayOptions = dayOptions,
            dayIndex = dayIndex
        )
    }
    // Tapping the mask outside the sheet calls onHide without calling onConfirm.
    CustomKeyboardOverlay(
        visible = true,
        maskColor = Color.Black.copy(alpha = 0.25f),
        panelEnterDuration = 300,
        panelExitDuration = 300,
        maskEnterDuration = 300,
        maskExitDuration = 300,
        onMaskClick = onHide
    ) {
        // Sheet body. Its bottom padding grows with the safe area so the rows stay above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(sheetColor)
                .padding(
                    start = 15.dp,
                    top = 0.dp,
                    end = 15.dp,
                    bottom = 10.dp + bottomOverlaySafeAreaBottom
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Top row with the cancel and confirm buttons, each at equal width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp)
                    .padding(top = 10.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Dismisses the sheet without reporting any dates.
                DatePickerBothTopButton(
                    title = "",
                    textColor = textColor,
                    backgroundColor = panelColor,
                    modifier = Modifier.weight(1f),
                    onClick = onHide
                )
                // Sends both dates, trimmed to yyyy-MM in year-month mode, together with the
                // selected type, then hides the sheet. For example, a stored start of 2024-03-01
                // in year-month mode is reported as 2024-03.
                DatePickerBothTopButton(
                    title = "",
                    textColor = activeColor,
                    backgroundColor = panelColor,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    onClick = {
                        onConfirm(
                            DatePickerBothResult(
                                startDate = formatDateTextForResult(
                                    dateText = selectedStartDate.value,
                                    yearMonthMode = isYearMonthMode(selectedDateFormat)
                                ),
                                endDate = formatDateTextForResult(
                                    dateText = selectedEndDate.value,
                                    yearMonthMode = isYearMonthMode(selectedDateFormat)
                                ),
                                dateType = selectedDateType.value
                            )
                        )
                        onHide()
                    }
                )
            }
            // Second row: the date type button, then the start and end boxes separated by a dash.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The highlight applies only when the trimmed highlightedDateType is non-blank and
                // equals the selected type. The color additionally needs highlightedDateTypeColor
                // to be set, while the font weight does not.
                val normalizedHighlightedDateType = highlightedDateType.trim()
                val dateTypeButtonTextColor = if (
                    normalizedHighlightedDateType.isNotBlank() &&
                    selectedDateType.value == normalizedHighlightedDateType &&
                    highlightedDateTypeColor != null
                ) {
                    highlightedDateTypeColor
                } else {
                    textColor
                }
                val dateTypeButtonFontWeight = if (
                    normalizedHighlightedDateType.isNotBlank() &&
                    selectedDateType.value == normalizedHighlightedDateType
                ) {
                    highlightedDateTypeFontWeight
                } else {
                    FontWeight.Normal
                }
                // Its width matches the preset column below, so the two left columns line up.
                // Switching is enabled only when there are two or more types.
                DatePickerBothDateTypeButton(
                    dateType = selectedDateType.value,
                    canSwitch = displayDateTypeOptions.size > 1,
                    textColor = dateTypeButtonTextColor,
                    iconColor = textColor,
                    fontWeight = dateTypeButtonFontWeight,
                    modifier = Modifier.width(86.dp),
                    onClick = {
                        switchDateType(
                            dateTypeOptions = displayDateTypeOptions,
                            dateTypeConfigList = displayDateTypeConfigList,
                            onDateTypeChange = onDateTypeChange,
                            selectedDateType = selectedDateType,
                            selectedDateFormat = selectedDateFormat,
                            range = pickerDateRange,
                            activeDateField = activeDateField,
                            startDate = selectedStartDate,
                            endDate = selectedEndDate,
                            yearOptions = yearOptions,
                            yearIndex = yearIndex,
                            monthOptions = monthOptions,
                            monthIndex = monthIndex,
                            dayOptions = dayOptions,
                            dayIndex = dayIndex
                        )
                    }
                )
                Spacer(modifier = Modifier.width(8.dp))
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping a box makes it the active field and rebuilds the wheels from that
                    // field's date. The stored dates themselves are not changed.
                    DatePickerBothDateBox(
                        text = formatDateTextForDisplay(
                            dateText = selectedStartDate.value,
                            yearMonthMode = isYearMonthMode(selectedDateFormat)
                        ),
                        active = activeDateField.value == DATE_PICKER_BOTH_START_FIELD,
                        activeColor = activeColor,
                        textColor = textColor,
                        backgroundColor = panelColor,
                        borderColor = resolvedDateFieldBorderColor,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            activeDateField.value = DATE_PICKER_BOTH_START_FIELD
                            initDatePickerColumns(
                                range = pickerDateRange,
                                activeDateField = activeDateField,
                                startDate = selectedStartDate,
                                endDate = selectedEndDate,
                                yearOptions = yearOptions,
                                yearIndex = yearIndex,
                                monthOptions = monthOptions,
                                monthIndex = monthIndex,
                                selectedDateFormat = selectedDateFormat,
                                dayOptions = dayOptions,
                                dayIndex = dayIndex
                            )
                        }
                    )
                    Text(
                        text = "-",
                        modifier = Modifier.padding(horizontal = 2.dp),
                        color = textColor,
                        fontSize = getDisplayService().getFontSize(15f).sp
                    )
                    DatePickerBothDateBox(
                        text = formatDateTextForDisplay(
                            dateText = selectedEndDate.value,
                            yearMonthMode = isYearMonthMode(selectedDateFormat)
                        ),
                        active = activeDateField.value == DATE_PICKER_BOTH_END_FIELD,
                        activeColor = activeColor,
                        textColor = textColor,
                        backgroundColor = panelColor,
                        borderColor = resolvedDateFieldBorderColor,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            activeDateField.value = DATE_PICKER_BOTH_END_FIELD
                            initDatePickerColumns(
                                range = pickerDateRange,
                                activeDateField = activeDateField,
                                startDate = selectedStartDate,
                                endDate = selectedEndDate,
                                yearOptions = yearOptions,
                                yearIndex = yearIndex,
                                monthOptions = monthOptions,
                                monthIndex = monthIndex,
                                selectedDateFormat = selectedDateFormat,
                                dayOptions = dayOptions,
                                dayIndex = dayIndex
                            )
                        }
                    )
                }
            }
            // Third row: the preset column on the left and the wheels on the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(225.dp)
                    .padding(top = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .width(86.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(5.dp))
                        .background(panelColor)
                        .padding(horizontal = 3.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.SpaceEvenly,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each preset row takes equal weight. The selected preset is drawn bold, one
                    // size larger and in the accent color.
                    quickDateOptions.forEachIndexed { index, quickDateText ->
                        val quickDateTextColor = if (selectedQuickDateIndex.value == index) {
                            activeColor
                        } else {
                            textColor
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .clip(RoundedCornerShape(3.dp))
                                .clickable {
                                    // Sets both fields from the preset, makes the start field
                                    // active and rebuilds the wheels.
                                    applyQuickRange(
                                        quickOptions = quickDateOptions,
                                        range = pickerDateRange,
                                        selectedQuickDateIndex = selectedQuickDateIndex,
                                        startDate = selectedStartDate,
                                        endDate = selectedEndDate,
                                        activeDateField = activeDateField,
                                        yearOptions = yearOptions,
                                        yearIndex = yearIndex,
                                        monthOptions = monthOptions,
                                        monthIndex = monthIndex,
                                        selectedDateFormat = selectedDateFormat,
                                        dayOptions = dayOptions,
                                        dayIndex = dayIndex,
                                        index = index
                                    )
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = quickDateText,
                                color = quickDateTextColor,
                                fontSize = getDisplayService().getFontSize(
                                    if (selectedQuickDateIndex.value == index) 14f else 13f
                                ).sp,
                                fontWeight = if (selectedQuickDateIndex.value == index) {
                                    FontWeight.Bold
                                } else {
                                    FontWeight.Normal
                                },
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(start = 8.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(panelColor),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Year wheel. A change also rebuilds the month and day lists for the new year.
                    DatePickerBothWheelColumn(
                        options = yearOptions.value,
                        selectedIndex = yearIndex.value,
                        modifier = Modifier.weight(1f),
                        onSelect = { index ->
                            onYearChange(
                                range = pickerDateRange,
                                selectedQuickDateIndex = selectedQuickDateIndex,
                                yearIndex = yearIndex,
                                yearOptions = yearOptions,
                                monthOptions = monthOptions,
                                monthIndex = monthIndex,
                                selectedDateFormat = selectedDateFormat,
                                activeDateField = activeDateField,
                                dayOptions = dayOptions,
                                dayIndex = dayIndex,
                                startDate = selectedStartDate,
                                endDate = selectedEndDate,
                                index = index
                            )
                        }
                    )
                    // Month wheel. A change rebuilds the day list for the new month.
                    DatePickerBothWheelColumn(
                        options = monthOptions.value,
                        selectedIndex = monthIndex.value,
                        modifier = Modifier.weight(1f),
                        onSelect = { index ->
                            onMonthChange(
                                range = pickerDateRange,
                                selectedQuickDateIndex = selectedQuickDateIndex,
                                monthIndex = monthIndex,
                                yearOptions = yearOptions,
                                yearIndex = yearIndex,
                                monthOptions = monthOptions,
                                selectedDateFormat = selectedDateFormat,
                                activeDateField = activeDateField,
                                dayOptions = dayOptions,
                                dayIndex = dayIndex,
                                startDate = selectedStartDate,
                                endDate = selectedEndDate,
                                index = index
                            )
                        }
                    )
                    // The day wheel is left out in year-month mode, so year and month share the
                    // width; the day is then derived from the active field rather than picked.
                    if (!isYearMonthMode(selectedDateFormat)) {
                        DatePickerBothWheelColumn(
                            options = dayOptions.value,
                            selectedIndex = dayIndex.value,
                            modifier = Modifier.weight(1f),
                            onSelect = { index ->
                                onDayChange(
                                    selectedQuickDateIndex = selectedQuickDateIndex,
                                    dayIndex = dayIndex,
                                    range = pickerDateRange,
                                    yearOptions = yearOptions,
                                    yearIndex = yearIndex,
                                    monthOptions = monthOptions,
                                    monthIndex = monthIndex,
                                    selectedDateFormat = selectedDateFormat,
                                    activeDateField = activeDateField,
                                    dayOptions = dayOptions,
                                    startDate = selectedStartDate,
                                    endDate = selectedEndDate,
                                    index = index
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Rounded, full-height clickable box with centered text, used for both cancel and confirm.
 */
@Composable
private fun DatePickerBothTopButton(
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
            .clickable { onClick() },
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
 * Shows the selected type on one or two lines, as split by splitDateType. The down-arrow icon
 * appears only when switching is possible, and clicks are ignored when canSwitch is false.
 */
@Composable
private fun DatePickerBothDateTypeButton(
    dateType: String,
    canSwitch: Boolean,
    textColor: Color,
    iconColor: Color,
    fontWeight: FontWeight,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val dateTypeLines = splitDateType(dateType)
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(3.dp))
            .clickable(enabled = canSwitch) { onClick() }
            .padding(start = 2.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.End
    ) {
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = dateTypeLines.first,
                color = textColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = fontWeight,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (canSwitch) {
                Image(
                    painter = painterResource(id = R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 2.5.dp)
                        .size(10.dp),
                    colorFilter = ColorFilter.tint(iconColor)
                )
            }
        }

        // The second line appears only when splitDateType found a separator with text on both
        // sides.
        if (dateTypeLines.second.isNotEmpty()) {
            Text(
                text = dateTypeLines.second,
                color = textColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = fontWeight,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Date field box. The active box gets a 1 dp accent border and bold 15-size accent text; the other
 * gets a 0.5 dp border in borderColor and normal 14-size text.
 */
@Composable
private fun DatePickerBothDateBox(
    text: String,
    active: Boolean,
    activeColor: Color,
    textColor: Color,
    backgroundColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(5.dp))
            .background(backgroundColor)
            .then(if (active) Modifier.border(1.dp, activeColor, RoundedCornerShape(5.dp)) else Modifier.border(0.5.dp, borderColor, RoundedCornerShape(5.dp)))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (active) activeColor else textColor,
            fontSize = getDisplayService().getFontSize(if (active) 15f else 14f).sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Adapts a string list to PickerWheelColumn, using each string as both value and label. The item
 * list is rebuilt only when options changes.
 */
@Composable
private fun DatePickerBothWheelColumn(
    options: List<String>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit
) {
    val items = remember(options) {
        options.map { PickerItem(value = it, label = it) }
    }

    // selectedIndex is clamped to the range from 0 to the last index, or to 0 for an empty list.
    // For example, index 5 over a 3-item list becomes 2.
    PickerWheelColumn(
        items = items,
        selectedIndex = selectedIndex.coerceIn(0, (options.size - 1).coerceAtLeast(0)),
        modifier = modifier,
        showSelectionBackground = true,
        forceScrollOnSelectedIndexChange = true,
        selectedFontWeight = FontWeight.Bold,
        loopingEnabled = false,
        hapticFeedbackEnabled = true,
        onSelect = onSelect
    )
}

/**
 * Builds the displayed config list in up to three passes, stopping at the first pass that yields
 * any entry: the given configs, then dateTypeOptions with the full-date format, then one entry
 * with the default type. Every pass goes through appendNormalizedDateTypeConfig, so blank and
 * repeated types are dropped and the first occurrence of a type wins.
 */
private fun normalizeDateTypeConfigList(
    inputConfigList: List<DatePickerBothDateTypeConfig>,
    fallbackOptions: List<String>
): List<DatePickerBothDateTypeConfig> {
    val displayConfigList = mutableListOf<DatePickerBothDateTypeConfig>()
    inputConfigList.forEach { inputConfig ->
        appendNormalizedDateTypeConfig(
            target = displayConfigList,
            rawDateType = inputConfig.dateType,
            rawDateFormat = inputConfig.dateFormat,
            rawValue = inputConfig.value
        )
    }
    // Plain option names are used only when no explicit config survived the first pass.
    if (displayConfigList.isEmpty()) {
        fallbackOptions.forEach { rawDateType ->
            appendNormalizedDateTypeConfig(
                target = displayConfigList,
                rawDateType = rawDateType,
                rawDateFormat = DATE_PICKER_BOTH_DEFAULT_DATE_FORMAT,
                rawValue = null
            )
        }
    }
    // Last resort, added through the same normalizing path as the other passes.
    if (displayConfigList.isEmpty()) {
        appendNormalizedDateTypeConfig(
            target = displayConfigList,
            rawDateType = DATE_PICKER_BOTH_DEFAULT_DATE_TYPE,
            rawDateFormat = DATE_PICKER_BOTH_DEFAULT_DATE_FORMAT,
            rawValue = null
        )
    }
    return displayConfigList
}

/**
 * Adds one config after trimming its type. A blank type, or one already in target, is skipped; the
 * format is reduced to one of the two known formats.
 */
private fun appendNormalizedDateTypeConfig(
    target: MutableList<DatePickerBothDateTypeConfig>,
    rawDateType: String,
    rawDateFormat: String,
    rawValue: String?
) {
    val dateType = rawDateType.trim()
    if (dateType.isEmpty()) {
        return
    }
    // The first occurrence wins; a later duplicate is ignored even if its format or value differs.
    if (target.any { it.dateType == dateType }) {
        return
    }
    val dateFormat = normalizeDateFormat(rawDateFormat)
    // A value that is null or blank after trimming is stored as null.
    val value = rawValue?.trim()?.takeIf { it.isNotEmpty() }
    target.add(
        DatePickerBothDateTypeConfig(
            dateType = dateType,
            dateFormat = dateFormat,
            value = value
        )
    )
}

/**
 * Only yyyy-MM, after trimming, keeps year-month mode; any other pattern, such as yyyy, falls back
 * to yyyy-MM-dd.
 */
private fun normalizeDateFormat(rawDateFormat: String): String {
    return when (rawDateFormat.trim()) {
        DATE_PICKER_BOTH_YEAR_MONTH_FORMAT -> DATE_PICKER_BOTH_YEAR_MONTH_FORMAT

        else -> DATE_PICKER_BOTH_DEFAULT_DATE_FORMAT
    }
}

/**
 * Produces a range of whole years, from January 1st of the first year to December 31st of the
 * last. For example, startYear 0 and endYear 2030 give 1999-01-01 to 2030-12-31.
 */
private fun resolvePickerDateRange(
    startYear: Int,
    endYear: Int
): DatePickerBothDateRange {
    val defaultStartDate = DatePickerBothDateInfo(
        year = DATE_PICKER_BOTH_DEFAULT_START_YEAR,
        month = 1,
        day = 1
    )
    val defaultEndDate = DatePickerBothDateInfo(
        year = currentYear() + DATE_PICKER_BOTH_DEFAULT_END_YEAR_OFFSET,
        month = 12,
        day = 31
    )
    // Zero or negative years fall back to the defaults before the order check.
    var start = defaultStartDate.copy(year = if (startYear > 0) startYear else defaultStartDate.year)
    var end = defaultEndDate.copy(year = if (endYear > 0) endYear else defaultEndDate.year)
    // Only the years are swapped; the range always runs from January 1st to December 31st.
    if (start.year > end.year) {
        val temp = start.year
        start = start.copy(year = end.year)
        end = end.copy(year = temp)
    }
    return DatePickerBothDateRange(
        start = start,
        end = end
    )
}

/**
 * Empty or placeholder text returns fallbackDate unchanged. Anything else is parsed leniently,
 * with bad parts replaced by defaults, and then clamped into the range.
 */
private fun resolveInitialDateInfo(
    sourceDateText: String,
    fallbackDate: DatePickerBothDateInfo,
    range: DatePickerBothDateRange
): DatePickerBothDateInfo {
    val normalizedDateText = normalizeInputDateText(sourceDateText)
    if (normalizedDateText.isEmpty()) {
        return fallbackDate
    }
    return clampDateInfo(
        date = parseDateInfo(normalizedDateText),
        range = range
    )
}

/**
 * Turns supplied text into a form parseDateInfo accepts. Slashes become hyphens, and a two-part
 * year-month becomes the first of that month with the month clamped to 1..12; for example,
 * "2024/3" gives 2024-03-01 and "2024-13" gives 2024-12-01. Text with any other number of parts,
 * or with a non-numeric part, is returned after only the slash replacement.
 */
private fun normalizeInputDateText(rawDateText: String): String {
    val dateText = rawDateText.trim()
    // Empty text, or text containing four hyphens in a row, counts as no date.
    if (dateText.isEmpty() || dateText.contains("----")) {
        return ""
    }
    val normalizedDateText = dateText.replace('/', '-')
    val segments = normalizedDateText.split('-')
    if (segments.size != 2) {
        return normalizedDateText
    }
    val year = segments[0].toIntOrNull() ?: return normalizedDateText
    val month = segments[1].toIntOrNull() ?: return normalizedDateText
    return "$year-${month.coerceIn(1, 12).toString().padStart(2, '0')}-01"
}

/**
 * Parses leniently. Non-numeric segments are dropped before positions are read, a missing or
 * non-positive year becomes 1970, the month is clamped to 1..12, and the day is clamped to the
 * length of that month. For example, 2023-02-30 becomes 2023-02-28.
 */
private fun parseDateInfo(dateText: String): DatePickerBothDateInfo {
    val segments = dateText.split('-').mapNotNull { it.toIntOrNull() }
    val year = segments.getOrNull(0)?.takeIf { it > 0 } ?: 1970
    val month = (segments.getOrNull(1) ?: 1).coerceIn(1, 12)
    val day = (segments.getOrNull(2) ?: 1).coerceIn(
        1,
        daysInMonth(year, month)
    )
    return DatePickerBothDateInfo(year, month, day)
}

/**
 * Encodes each date as year*10000 + month*100 + day and subtracts, so only the sign of the result
 * matters. For example, 2024-03-05 against 2024-02-28 gives 20240305 - 20240228 = 77, which is
 * positive. This ordering holds because parseDateInfo keeps month and day below 100.
 */
private fun compareDateInfo(
    left: DatePickerBothDateInfo,
    right: DatePickerBothDateInfo
): Int {
    return left.year * 10000 + left.month * 100 + left.day - (right.year * 10000 + right.month * 100 + right.day)
}

/**
 * Returns range.start or range.end when the date lies outside the range, otherwise the date
 * itself.
 */
private fun clampDateInfo(
    date: DatePickerBothDateInfo,
    range: DatePickerBothDateRange
): DatePickerBothDateInfo {
    return when {
        compareDateInfo(date, range.start) < 0 -> range.start
        compareDateInfo(date, range.end) > 0 -> range.end
        else -> date
    }
}

/**
 * One string per year, with both ends included.
 */
private fun generateYearOptions(range: DatePickerBothDateRange): List<String> {
    return (range.start.year..range.end.year).map { it.toString() }
}

/**
 * Months allowed in the given year, cut at the range's start month in its first year and its end
 * month in its last year. coerceAtLeast keeps at least one entry. Values are zero-padded, so 3
 * becomes "03".
 */
private fun generateMonthOptions(
    year: Int,
    range: DatePickerBothDateRange
): List<String> {
    val startMonth = if (year == range.start.year) range.start.month else 1
    val endMonth = if (year == range.end.year) range.end.month else 12
    return (startMonth..endMonth.coerceAtLeast(startMonth)).map {
        it.toString().padStart(2, '0')
    }
}

/**
 * Days allowed in the given month, cut at the range's start or end day when the month is the first
 * or last month of the range, and never past the month's length. For example, February 2024 in the
 * middle of the range gives 01 to 29.
 */
private fun generateDayOptions(
    year: Int,
    month: Int,
    range: DatePickerBothDateRange
): List<String> {
    val startDay = if (year == range.start.year && month == range.start.month) {
        range.start.day
    } else {
        1
    }
    val endDay = if (year == range.end.year && month == range.end.month) {
        range.end.day
    } else {
        daysInMonth(year, month)
    }.coerceAtMost(daysInMonth(year, month)).coerceAtLeast(startDay)
    return (startDay..endDay).map { it.toString().padStart(2, '0') }
}

/**
 * Index of the option whose number equals value, compared numerically, so "03" matches 3. When no
 * option matches, 0 is returned and the first option is selected.
 */
private fun findOptionIndex(
    options: List<String>,
    value: Int
): Int {
    return options.indexOfFirst { it.toIntOrNull() == value }.takeIf { it >= 0 } ?: 0
}

/**
 * Numeric value at the index after clamping it into the list. Returns fallback for an empty list
 * or a non-numeric option.
 */
private fun getOptionValue(
    options: List<String>,
    index: Int,
    fallback: Int
): Int {
    if (options.isEmpty()) {
        return fallback
    }
    return options[index.coerceIn(0, options.lastIndex)].toIntOrNull() ?: fallback
}

/**
 * Canonical stored form: yyyy-MM-dd with a zero-padded month and day. The year is not padded.
 */
private fun formatDateText(date: DatePickerBothDateInfo): String {
    return "${date.year}-${date.month.toString().padStart(2, '0')}-${date.day.toString().padStart(2, '0')}"
}

/**
 * In year-month mode keeps only the first seven characters, so 2024-03-15 shows as 2024-03. Text
 * that normalizes to empty is returned as given.
 */
private fun formatDateTextForDisplay(
    dateText: String,
    yearMonthMode: Boolean
): String {
    val normalizedDateText = normalizeInputDateText(dateText)
    if (normalizedDateText.isEmpty()) {
        return dateText
    }
    return if (yearMonthMode && normalizedDateText.length >= 7) {
        normalizedDateText.take(7)
    } else {
        normalizedDateText
    }
}

/**
 * The confirmed value follows the same rules as the display, so what the boxes show is what
 * onConfirm receives.
 */
private fun formatDateTextForResult(
    dateText: String,
    yearMonthMode: Boolean
): String {
    return formatDateTextForDisplay(dateText = dateText, yearMonthMode = yearMonthMode)
}

/**
 * Today's date from the default calendar. Calendar months are 0-based, hence the + 1.
 */
private fun todayInfo(): DatePickerBothDateInfo {
    val calendar = Calendar.getInstance()
    return DatePickerBothDateInfo(
        year = calendar.get(Calendar.YEAR),
        month = calendar.get(Calendar.MONTH) + 1,
        day = calendar.get(Calendar.DAY_OF_MONTH)
    )
}

/**
 * Maps a preset index to a range relative to today, relying on GregorianCalendar's lenient
 * handling of negative months and day 0 to step across month and year boundaries. 0: this month;
 * 1: the previous month; 2: January 1st to the end of this month; 3: the whole previous year; 4:
 * the last three calendar months including this one; 5: the last six; 6: the first of this month a
 * year ago through the end of this month. Any other index falls back to this month.
 */
private fun quickDateRange(
    index: Int,
    today: DatePickerBothDateInfo
): DatePickerBothDateRange {
    val endOfCurrentMonth = DatePickerBothDateInfo(
        year = today.year,
        month = today.month,
        day = daysInMonth(today.year, today.month)
    )
    return when (index) {
        0 -> DatePickerBothDateRange(today.copy(day = 1), endOfCurrentMonth)
        // today.month is 1-based, so month - 2 is the previous month as a 0-based Calendar month,
        // and day 0 of month - 1 rolls back to that month's last day. For example, today
        // 2024-01-15 gives 2023-12-01 to 2023-12-31.
        1 -> DatePickerBothDateRange(
            GregorianCalendar(today.year, today.month - 2, 1).toDateInfo(),
            GregorianCalendar(today.year, today.month - 1, 0).toDateInfo()
        )

        2 -> DatePickerBothDateRange(
            DatePickerBothDateInfo(today.year, 1, 1),
            endOfCurrentMonth
        )

        3 -> DatePickerBothDateRange(
            DatePickerBothDateInfo(today.year - 1, 1, 1),
            DatePickerBothDateInfo(today.year - 1, 12, 31)
        )

        // For example, a date in March gives 0-based month 0, so the range runs from January 1st
        // to the end of March.
        4 -> DatePickerBothDateRange(
            GregorianCalendar(today.year, today.month - 3, 1).toDateInfo(),
            endOfCurrentMonth
        )

        // For example, today 2024-03-10 gives month -3, which rolls back to 2023-10-01.
        5 -> DatePickerBothDateRange(
            GregorianCalendar(today.year, today.month - 6, 1).toDateInfo(),
            endOfCurrentMonth
        )

        // Day 0 of the next 0-based month is the last day of this month, and the start is the
        // first of the same month one year earlier. For example, today 2024-03-15 gives 2023-03-01
        // to 2024-03-31.
        6 -> {
            val calendar = GregorianCalendar(today.year, today.month, 0)
            DatePickerBothDateRange(
                GregorianCalendar(calendar.get(Calendar.YEAR) - 1, calendar.get(Calendar.MONTH), 1).toDateInfo(),
                calendar.toDateInfo()
            )
        }

        else -> DatePickerBothDateRange(today.copy(day = 1), endOfCurrentMonth)
    }
}

/**
 * Converts back to a 1-based month; lenient field values are normalized when they are read.
 */
private fun GregorianCalendar.toDateInfo(): DatePickerBothDateInfo {
    return DatePickerBothDateInfo(
        year = get(Calendar.YEAR),
        month = get(Calendar.MONTH) + 1,
        day = get(Calendar.DAY_OF_MONTH)
    )
}

/**
 * Length of a 1-based month, with leap years included; for example, 2024 and 2 give 29.
 */
private fun daysInMonth(
    year: Int,
    month: Int
): Int {
    return GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH)
}

/**
 * Reads the year at call time, so the default end year moves forward when the calendar year
 * changes.
 */
private fun currentYear(): Int {
    return Calendar.getInstance().get(Calendar.YEAR)
}

/**
 * Splits a type label into two display lines at whichever of the two separator characters appears
 * first. A separator at position 0 or at the very end, or an empty half after trimming, leaves the
 * whole trimmed label on the first line. For example, "A|B" gives A and B, while "A|" stays on one
 * line.
 */
private fun splitDateType(dateType: String): Pair<String, String> {
    val value = dateType.trim()
    val splitIndex = listOf(value.indexOf('丨'), value.indexOf('|'))
        .filter { it > 0 }
        .minOrNull() ?: -1
    if (splitIndex <= 0 || splitIndex >= value.length - 1) {
        return Pair(value, "")
    }
    val firstLine = value.substring(0, splitIndex).trim()
    val secondLine = value.substring(splitIndex + 1).trim()
    if (firstLine.isEmpty() || secondLine.isEmpty()) {
        return Pair(value, "")
    }
    return Pair(firstLine, secondLine)
}

/**
 * True only when the format state equals yyyy-MM exactly.
 */
private fun isYearMonthMode(
    selectedDateFormat: MutableState<String>
): Boolean {
    return selectedDateFormat.value == DATE_PICKER_BOTH_YEAR_MONTH_FORMAT
}

/**
 * Text of whichever field the wheels are currently editing.
 */
private fun getActiveDateText(
    activeDateField: MutableState<Int>,
    startDate: MutableState<String>,
    endDate: MutableState<String>
): String {
    return if (activeDateField.value == DATE_PICKER_BOTH_START_FIELD) {
        startDate.value
    } else {
        endDate.value
    }
}

/**
 * Rebuilds all three wheel lists and their selected indices from the active field's date, clamped
 * into the range. It only reads startDate and endDate and never writes them. In year-month mode
 * the day list holds a single entry: day 1 for the start field or the month's last day for the end
 * field.
 */
private fun initDatePickerColumns(
    range: DatePickerBothDateRange,
    activeDateField: MutableState<Int>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    yearOptions: MutableState<List<String>>,
    yearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    monthIndex: MutableState<Int>,
    selectedDateFormat: MutableState<String>,
    dayOptions: MutableState<List<String>>,
    dayIndex: MutableState<Int>
) {
    // Parsing and then clamping means a malformed or out-of-range stored date still yields a valid
    // wheel position.
    val activeDate = clampDateInfo(
        date = parseDateInfo(
            getActiveDateText(
                activeDateField = activeDateField,
                startDate = startDate,
                endDate = endDate
            )
        ),
        range = range
    )
    // The year list always spans the whole range, while the month and day lists depend on the
    // chosen year and month.
    yearOptions.value = generateYearOptions(
        range = range
    )
    yearIndex.value = findOptionIndex(
        options = yearOptions.value,
        value = activeDate.year
    )
    monthOptions.value = generateMonthOptions(
        year = activeDate.year,
        range = range
    )
    monthIndex.value = findOptionIndex(
        options = monthOptions.value,
        value = activeDate.month
    )
    if (isYearMonthMode(selectedDateFormat)) {
        val effectiveDay = if (activeDateField.value == DATE_PICKER_BOTH_START_FIELD) {
            1
        } else {
            daysInMonth(activeDate.year, activeDate.month)
        }
        dayOptions.value = listOf(effectiveDay.toString().padStart(2, '0'))
        dayIndex.value = 0
    } else {
        dayOptions.value = generateDayOptions(
            year = activeDate.year,
            month = activeDate.month,
            range = range
        )
        dayIndex.value = findOptionIndex(
            options = dayOptions.value,
            value = activeDate.day
        )
    }
}

/**
 * Keeps start not after end by moving the field that was not edited. When start is active and
 * passes end, end becomes the last day of start's month; when end is active and falls before
 * start, start becomes the first of end's month. For example, editing start to 2024-05-10 with end
 * at 2024-03-31 moves end to 2024-05-31. Both replacements are clamped into the range.
 */
private fun syncDateRangeBoundary(
    range: DatePickerBothDateRange,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    activeDateField: MutableState<Int>
) {
    val start = parseDateInfo(startDate.value)
    val end = parseDateInfo(endDate.value)
    if (activeDateField.value == DATE_PICKER_BOTH_START_FIELD) {
        if (compareDateInfo(start, end) > 0) {
            endDate.value = formatDateText(
                clampDateInfo(
                    date = DatePickerBothDateInfo(
                        year = start.year,
                        month = start.month,
                        day = daysInMonth(start.year, start.month)
                    ),
                    range = range
                )
            )
        }
    } else {
        if (compareDateInfo(end, start) < 0) {
            startDate.value = formatDateText(
                clampDateInfo(
                    date = DatePickerBothDateInfo(
                        year = end.year,
                        month = end.month,
                        day = 1
                    ),
                    range = range
                )
            )
        }
    }
}

/**
 * Reads the three wheels into a date, writes it to the active field, then corrects the other
 * field. Fallbacks for empty lists come from the range start.
 */
private fun syncActiveDateFromSelection(
    range: DatePickerBothDateRange,
    yearOptions: MutableState<List<String>>,
    yearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    monthIndex: MutableState<Int>,
    selectedDateFormat: MutableState<String>,
    activeDateField: MutableState<Int>,
    dayOptions: MutableState<List<String>>,
    dayIndex: MutableState<Int>,
    startDate: MutableState<String>,
    endDate: MutableState<String>
) {
    val year = getOptionValue(yearOptions.value, yearIndex.value, range.start.year)
    val month = getOptionValue(monthOptions.value, monthIndex.value, range.start.month)
    // In year-month mode the day is implied by the field, matching the single entry that
    // initDatePickerColumns puts in the day list.
    val day = if (isYearMonthMode(selectedDateFormat)) {
        if (activeDateField.value == DATE_PICKER_BOTH_START_FIELD) {
            1
        } else {
            daysInMonth(year, month)
        }
    } else {
        getOptionValue(dayOptions.value, dayIndex.value, range.start.day)
    }
    // Formatted without clamping; the wheel lists were generated from the range and only offer
    // values inside it.
    val nextDate = formatDateText(DatePickerBothDateInfo(year, month, day))
    if (activeDateField.value == DATE_PICKER_BOTH_START_FIELD) {
        startDate.value = nextDate
    } else {
        endDate.value = nextDate
    }
    syncDateRangeBoundary(
        range = range,
        startDate = startDate,
        endDate = endDate,
        activeDateField = activeDateField
    )
}

/**
 * Handles a year wheel change. It remembers the previous month and day, rebuilds the month list
 * for the new year and reselects the same month number, then rebuilds the day list. A value no
 * longer offered lands on index 0; for example, day 31 carried into a 30-day month selects 01. The
 * preset highlight is cleared first.
 */
private fun onYearChange(
    range: DatePickerBothDateRange,
    selectedQuickDateIndex: MutableState<Int>,
    yearIndex: MutableState<Int>,
    yearOptions: MutableState<List<String>>,
    monthOptions: MutableState<List<String>>,
    monthIndex: MutableState<Int>,
    selectedDateFormat: MutableState<String>,
    activeDateField: MutableState<Int>,
    dayOptions: MutableState<List<String>>,
    dayIndex: MutableState<Int>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    index: Int
) {
    selectedQuickDateIndex.value = -1
    yearIndex.value = index
    // Month and day are read before the lists are replaced, because the indices still point into
    // the old lists.
    val year = getOptionValue(yearOptions.value, yearIndex.value, range.start.year)
    val month = getOptionValue(monthOptions.value, monthIndex.value, 1)
    val day = if (isYearMonthMode(selectedDateFormat)) {
        if (activeDateField.value == DATE_PICKER_BOTH_START_FIELD) {
            1
        } else {
            daysInMonth(year, month)
        }
    } else {
        getOptionValue(dayOptions.value, dayIndex.value, 1)
    }
    monthOptions.value = generateMonthOptions(year = year, range = range)
    monthIndex.value = findOptionIndex(monthOptions.value, month)
    // Read back because the old month may not exist in the new year's list.
    val nextMonth = getOptionValue(monthOptions.value, monthIndex.value, 1)
    if (isYearMonthMode(selectedDateFormat)) {
        val effectiveDay = if (activeDateField.value == DATE_PICKER_BOTH_START_FIELD) {
            1
        } else {
            daysInMonth(year, nextMonth)
        }
        dayOptions.value = listOf(effectiveDay.toString().padStart(2, '0'))
        dayIndex.value = 0
    } else {
        dayOptions.value = generateDayOptions(year = year, month = nextMonth, range = range)
        dayIndex.value = findOptionIndex(dayOptions.value, day)
    }
    syncActiveDateFromSelection(
        range = range,
        yearOptions = yearOptions,
        yearIndex = yearIndex,
        monthOptions = monthOptions,
        monthIndex = monthIndex,
        selectedDateFormat = selectedDateFormat,
        activeDateField = activeDateField,
        dayOptions = dayOptions,
        dayIndex = dayIndex,
        startDate = startDate,
        endDate = endDate
    )
}

/**
 * Handles a month wheel change. It clears the preset highlight, rebuilds the day list for the new
 * month, and keeps the same day number when it exists; otherwise it selects the first entry.
 */
private fun onMonthChange(
    range: DatePickerBothDateRange,
    selectedQuickDateIndex: MutableState<Int>,
    monthIndex: MutableState<Int>,
    yearOptions: MutableState<List<String>>,
    yearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    selectedDateFormat: MutableState<String>,
    activeDateField: MutableState<Int>,
    dayOptions: MutableState<List<String>>,
    dayIndex: MutableState<Int>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    index: Int
) {
    selectedQuickDateIndex.value = -1
    monthIndex.value = index
    val year = getOptionValue(yearOptions.value, yearIndex.value, range.start.year)
    val month = getOptionValue(monthOptions.value, monthIndex.value, 1)
    if (isYearMonthMode(selectedDateFormat)) {
        val effectiveDay = if (activeDateField.value == DATE_PICKER_BOTH_START_FIELD) {
            1
        } else {
            daysInMonth(year, month)
        }
        dayOptions.value = listOf(effectiveDay.toString().padStart(2, '0'))
        dayIndex.value = 0
    } else {
        // The old day is read before dayOptions is replaced.
        val day = getOptionValue(dayOptions.value, dayIndex.value, 1)
        dayOptions.value = generateDayOptions(year = year, month = month, range = range)
        dayIndex.value = findOptionIndex(dayOptions.value, day)
    }
    syncActiveDateFromSelection(
        range = range,
        yearOptions = yearOptions,
        yearIndex = yearIndex,
        monthOptions = monthOptions,
        monthIndex = monthIndex,
        selectedDateFormat = selectedDateFormat,
        activeDateField = activeDateField,
        dayOptions = dayOptions,
        dayIndex = dayIndex,
        startDate = startDate,
        endDate = endDate
    )
}

/**
 * Handles a day wheel change. The lists stay as they are, so only the stored date and the boundary
 * sync change.
 */
private fun onDayChange(
    selectedQuickDateIndex: MutableState<Int>,
    dayIndex: MutableState<Int>,
    range: DatePickerBothDateRange,
    yearOptions: MutableState<List<String>>,
    yearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    monthIndex: MutableState<Int>,
    selectedDateFormat: MutableState<String>,
    activeDateField: MutableState<Int>,
    dayOptions: MutableState<List<String>>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    index: Int
) {
    selectedQuickDateIndex.value = -1
    dayIndex.value = index
    syncActiveDateFromSelection(
        range = range,
        yearOptions = yearOptions,
        yearIndex = yearIndex,
        monthOptions = monthOptions,
        monthIndex = monthIndex,
        selectedDateFormat = selectedDateFormat,
        activeDateField = activeDateField,
        dayOptions = dayOptions,
        dayIndex = dayIndex,
        startDate = startDate,
        endDate = endDate
    )
}

/**
 * Advances to the next type in display order, wrapping at the end, then applies its format,
 * rebuilds the wheels and reports the new type. For example, with three types and the third
 * selected, (2 + 1) % 3 selects the first. An unknown current type counts as index 0, so the
 * second type is chosen.
 */
private fun switchDateType(
    dateTypeOptions: List<String>,
    dateTypeConfigList: List<DatePickerBothDateTypeConfig>,
    onDateTypeChange: (String) -> Unit,
    selectedDateType: MutableState<String>,
    selectedDateFormat: MutableState<String>,
    range: DatePickerBothDateRange,
    activeDateField: MutableState<Int>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    yearOptions: MutableState<List<String>>,
    yearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    monthIndex: MutableState<Int>,
    dayOptions: MutableState<List<String>>,
    dayIndex: MutableState<Int>
) {
    // With a single type there is nothing to cycle through; the button is also disabled in that
    // case.
    if (dateTypeOptions.size <= 1) {
        return
    }
    val currentIndex = dateTypeOptions.indexOf(selectedDateType.value).takeIf { it >= 0 } ?: 0
    val nextDateType = dateTypeOptions[(currentIndex + 1) % dateTypeOptions.size]
    val nextConfig = dateTypeConfigList.firstOrNull { it.dateType == nextDateType }
        ?: dateTypeConfigList.first()
    selectedDateType.value = nextConfig.dateType
    selectedDateFormat.value = nextConfig.dateFormat
    // Rebuilt before onDateTypeChange, so the wheels already match the new format when the
    // callback runs.
    initDatePickerColumns(
        range = range,
        activeDateField = activeDateField,
        startDate = startDate,
        endDate = endDate,
        yearOptions = yearOptions,
        yearIndex = yearIndex,
        monthOptions = monthOptions,
        monthIndex = monthIndex,
        selectedDateFormat = selectedDateFormat,
        dayOptions = dayOptions,
        dayIndex = dayIndex
    )
    onDateTypeChange(nextConfig.dateType)
}

/**
 * Fills both fields from a preset. It computes the preset range from today, clamps each end into
 * the picker range, orders the pair so start comes first, makes the start field active and
 * rebuilds the wheels. For example, with a picker range of 1999 to 2025, preset 3 on 1999-06-01
 * clamps both ends of 1998 to 1999-01-01.
 */
private fun applyQuickRange(
    quickOptions: List<String>,
    range: DatePickerBothDateRange,
    selectedQuickDateIndex: MutableState<Int>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    activeDateField: MutableState<Int>,
    yearOptions: MutableState<List<String>>,
    yearIndex: MutableState<Int>,
    monthOptions: MutableState<List<String>>,
    monthIndex: MutableState<Int>,
    selectedDateFormat: MutableState<String>,
    dayOptions: MutableState<List<String>>,
    dayIndex: MutableState<Int>,
    index: Int
) {
    // The index is kept within the seven presets before it is stored and highlighted.
    selectedQuickDateIndex.value = index.coerceIn(0, quickOptions.lastIndex)
    val today = todayInfo()
    val quickRange = quickDateRange(
        index = selectedQuickDateIndex.value,
        today = today
    )
    val nextStart = clampDateInfo(
        date = quickRange.start,
        range = range
    )
    val nextEnd = clampDateInfo(
        date = quickRange.end,
        range = range
    )
    // Both lines compare the same pair, so the two dates are simply swapped when the clamped start
    // comes later.
    val start = if (compareDateInfo(nextStart, nextEnd) <= 0) nextStart else nextEnd
    val end = if (compareDateInfo(nextStart, nextEnd) <= 0) nextEnd else nextStart
    startDate.value = formatDateText(start)
    endDate.value = formatDateText(end)
    // After a preset, the wheels always come back showing the start date.
    activeDateField.value = DATE_PICKER_BOTH_START_FIELD
    initDatePickerColumns(
        range = range,
        activeDateField = activeDateField,
        startDate = startDate,
        endDate = endDate,
        yearOptions = yearOptions,
        yearIndex = yearIndex,
        monthOptions = monthOptions,
        monthIndex = monthIndex,
        selectedDateFormat = selectedDateFormat,
        dayOptions = dayOptions,
        dayIndex = dayIndex
    )
}
