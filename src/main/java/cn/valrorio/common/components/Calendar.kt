/*
 * Renders a month calendar that can fold down to one week, backed by a CalendarCore that builds
 * the grid of week cells and tracks multi-date selection. TgCalendar keeps the displayed month
 * (nowDate), the selected cell (calendar) and the fold state in Compose state. Each navigation or
 * click calls into the core, then copies the core's weeks into that state so the header and body
 * redraw. Header arrows and the month picker move the displayed month and raise month-switch
 * events, while clicking a day inside the start/end bounds changes the selection and raises a
 * change event. The helpers at the end convert between "yyyy-MM-dd" strings and GregorianCalendar
 * values and parse hex colours for the day cells.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * Public entry point that passes every argument unchanged to TgCalendar, so both names share the
 * same state and behaviour.
 */
@Composable
fun Calendar(
    date: String = "",
    clocks: List<CalendarClockItem> = emptyList(),
    startDate: String = "",
    endDate: String = "",
    range: Boolean = false,
    onChange: (CalendarChangeEvent) -> Unit = {},
    onMonthSwitch: (CalendarMonthSwitchEvent) -> Unit = {}
) {
    TgCalendar(date, clocks, startDate, endDate, range, onChange, onMonthSwitch)
}

/**
 * Stateful calendar. date is the day to select and show, startDate/endDate bound which days can be
 * clicked, and range is handed to the core. onChange fires on a day click or on the back-to-today
 * button, and onMonthSwitch fires when the arrows or the picker change the shown month.
 */
@Composable
fun TgCalendar(
    date: String = "",
    clocks: List<CalendarClockItem> = emptyList(),
    startDate: String = "",
    endDate: String = "",
    range: Boolean = false,
    onChange: (CalendarChangeEvent) -> Unit = {},
    onMonthSwitch: (CalendarMonthSwitchEvent) -> Unit = {}
) {
    // A new core is built only when a bound or the range flag changes. Changing date alone reuses
    // the same core, so its selection state survives.
    val core = remember(startDate, endDate, range) {
        CalendarCore(
            CalendarCoreOptions(
                startDate = startDate,
                endDate = endDate,
                range = range
            )
        )
    }
    var weeks by remember { mutableStateOf<List<List<CalendarWeekCell>>>(emptyList()) }
    // The cell whose month the header and body currently show. It can move away from the selection
    // when the arrows are used.
    var nowDate by remember { mutableStateOf(CalendarCore.createEmptyCell()) }
    // The selected cell. It is compared by fullDate in each TgCalendarItem to draw the selection
    // mark.
    var calendar by remember { mutableStateOf(CalendarCore.createEmptyCell()) }
    var showPicker by remember { mutableStateOf(false) }
    var pickerDate by remember { mutableStateOf("") }
    // Set after a day click so the next LaunchedEffect run updates the dates without refolding to
    // the selected week. It is cleared only when that effect runs.
    var ignoreNextDateFoldSync by remember { mutableStateOf(false) }
    // -1 means every week of the month is shown. Any other value is the index of the only week row
    // rendered.
    var curWeekIndex by remember { mutableIntStateOf(-1) }
    // The week index remembered while expanded, which the toggle folds back to.
    var oldWeekIndex by remember { mutableIntStateOf(0) }

    // Copies each cell so the state holds fresh instances.
    fun syncWeeks() {
        weeks = core.weeks.map { week ->
            week.map { cell -> cell.copy(extraInfo = cell.extraInfo?.copy()) }
        }
    }

    // Selects targetDate, shows its month, and folds the body to the week containing it. If no
    // week holds the selected fullDate, the fold state is left as it was.
    fun initCalendar(targetDate: String) {
        core.setDate(targetDate)
        syncWeeks()
        val selected = core.getInfo(targetDate)
        nowDate = selected
        calendar = selected
        // Uses weeks just refreshed by syncWeeks, so the index matches the rows that will be
        // drawn.
        val selectedWeekIndex = weeks.indexOfFirst { week -> week.any { it.fullDate == selected.fullDate } }
        if (selectedWeekIndex >= 0) {
            curWeekIndex = selectedWeekIndex
            // Keeps a stale remembered index from pointing past the end, for example when the new
            // month has fewer week rows than the old one.
            if (oldWeekIndex !in weeks.indices) oldWeekIndex = selectedWeekIndex
        }
    }

    // Changes only the displayed month. The selection (calendar) and the fold index stay as they
    // were.
    fun setDate(targetDate: String) {
        core.setDate(targetDate)
        syncWeeks()
        nowDate = core.getInfo(targetDate)
    }

    // Reads the current selection and copies the core's multiple-selection list, so later core
    // changes don't alter an event already sent. A missing extraInfo becomes a CalendarSelectInfo
    // with an empty date.
    fun buildChangeEvent(): CalendarChangeEvent {
        val current = calendar
        return CalendarChangeEvent(
            range = CalendarMultipleStatus(
                core.multipleStatus.before,
                core.multipleStatus.after,
                core.multipleStatus.data.toList()
            ),
            year = current.year,
            month = current.month,
            date = current.date,
            fulldate = current.fullDate,
            extraInfo = current.extraInfo ?: CalendarSelectInfo(date = "")
        )
    }

    // Reports the displayed month. A month string that isn't a number is sent as 0.
    fun emitMonthSwitch() {
        val current = nowDate
        onMonthSwitch(
            CalendarMonthSwitchEvent(
                year = current.year,
                month = current.month.toIntOrNull() ?: 0,
                fulldate = current.fullDate
            )
        )
    }

    // Runs on first composition and whenever date or a bound changes. After a day click it skips
    // the week refold so a parent echoing the clicked date back does not collapse or move the
    // view.
    LaunchedEffect(date, startDate, endDate, range) {
        if (ignoreNextDateFoldSync) {
            core.setDate(date)
            syncWeeks()
            val selected = core.getInfo(date)
            nowDate = selected
            calendar = selected
            ignoreNextDateFoldSync = false
        } else {
            initCalendar(date)
        }
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // Previous and next shift the displayed month by one through core.getDate with MONTH
            // mode, without touching the selection. For example, from 2024-01-15 the previous
            // arrow shows December 2023 and reports month 12.
            TgCalendarHeader(
                nowDate = nowDate,
                onPrevious = {
                    val fullDate = nowDate.fullDate
                    setDate(core.getDate(fullDate, -1, CalendarAddMode.MONTH).fullDate)
                    emitMonthSwitch()
                },
                onNext = {
                    val fullDate = nowDate.fullDate
                    setDate(core.getDate(fullDate, 1, CalendarAddMode.MONTH).fullDate)
                    emitMonthSwitch()
                },
                onPickDate = {
                    val parts = nowDate.fullDate.split('-')
                    pickerDate = (if (parts.size < 2) null else "${parts[0]}-${parts[1]}").orEmpty()
                    showPicker = true
                },
                onBackToday = {
                    initCalendar(core.getDate().fullDate)
                    onChange(buildChangeEvent())
                }
            )
            // The selection passed down carries only fullDate, which is all TgCalendarItem
            // compares.
            TgCalendarBody(
                weeks = weeks,
                calendar = CalendarDayInfo(fullDate = calendar.fullDate),
                clocks = clocks,
                nowDate = nowDate,
                curWeekIndex = curWeekIndex,
                onDateClick = { dateCell ->
                    // A day outside the start/end bounds is not selected; a grey day of the month before or after
                    // within them still is.
                    val time = parseCalendarDate(dateCell.fullDate).timeInMillis
                    if ((startDate.isNotEmpty() && time < parseCalendarDate(startDate).timeInMillis) ||
                        (endDate.isNotEmpty() && time > parseCalendarDate(endDate).timeInMillis)
                    ) return@TgCalendarBody
                    calendar = dateCell
                    core.setMultiple(dateCell.fullDate)
                    syncWeeks()
                    ignoreNextDateFoldSync = true
                    onChange(buildChangeEvent())
                },
                onToggle = {
                    if (curWeekIndex == -1) {
                        // Collapsing returns to the week remembered when the view was last
                        // expanded.
                        curWeekIndex = oldWeekIndex
                    } else {
                        // Stores the current week before expanding so the next toggle comes back
                        // to it.
                        oldWeekIndex = curWeekIndex
                        curWeekIndex = -1
                    }
                }
            )
        }

        // The picker offers years from 1999 to the current year and works in whole months.
        if (showPicker) {
            val year = Calendar.getInstance().get(java.util.Calendar.YEAR)
            DatePickerSingle(
                startYear = 1999,
                endYear = year,
                value = pickerDate,
                dateFormat = "yyyy-MM",
                onConfirm = { value ->
                    val selectedDate = value.date.trim()
                    if (selectedDate.isNotEmpty()) {
                        // The picked month is completed with day 01, so the first of that month
                        // becomes the selection and the view folds to its week.
                        initCalendar("$selectedDate-01")
                        emitMonthSwitch()
                    }
                },
                onHide = { showPicker = false },
            )
        }
    }
}

/**
 * Draws one day cell: a 30dp circle with the day number raised by 7.5dp, an optional one-line
 * status below, and a small green dot at the circle's top-end for the selected day. The whole 50dp
 * cell reports clicks without a press ripple.
 */
@Composable
fun TgCalendarItem(
    weeks: CalendarWeekItem,
    calendar: CalendarDayInfo,
    clocks: List<CalendarClockItem> = emptyList(),
    onChange: (CalendarWeekItem) -> Unit = {}
) {
    val colorBlack = colorResource(R.color.color_000000)
    var textColor = colorResource(R.color.color_A9A9A9)
    val textColorWhite = colorResource(R.color.color_FFFFFF)
    var bgColor = colorResource(R.color.color_8B8B8B)
    // Returns a status for the first non-rest clock entry whose date matches this cell, or a
    // hidden status.
    val isActionTime = rememberCalendarItemStatus(
        fullDate = weeks.fullDate,
        clocks = clocks
    )
    val isCalendarDate = calendar.fullDate == weeks.fullDate

    // The background is chosen in priority order. A clock colour wins; otherwise an unselected
    // isDay cell gets the grey at 80% alpha and other unselected cells get none. A selected cell
    // without a clock keeps the full grey.
    if (isActionTime.show) {
        bgColor = isActionTime.color
    } else if (!isCalendarDate) {
        bgColor = if (weeks.isDay) bgColor.copy(alpha = 0.8f) else Color.Transparent
    }

    // Text is white on any filled background case. Otherwise it is light grey for a disable cell
    // and black for the rest.
    if (weeks.isDay || isCalendarDate || isActionTime.show) {
        textColor = textColorWhite
    } else if (!weeks.isDay) {
        textColor = if (weeks.disable && !isCalendarDate && !isActionTime.show) textColor else colorBlack
    }

    Column(
        modifier = calendarNoPressClick(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            onClick = { onChange(weeks) }
        ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .offset(y = (-7.5).dp),
                contentAlignment = Alignment.Center
            ) {
                // The circle is skipped entirely for transparent backgrounds rather than drawn
                // invisibly.
                if (bgColor != Color.Transparent) {
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .background(bgColor, CircleShape)
                    )
                }

                Text(
                    text = weeks.date,
                    modifier = Modifier.width(30.dp),
                    color = textColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                )

                if (isCalendarDate) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(4.dp)
                                .background(Color(0xFF00DC00), CircleShape)
                        )
                    }
            }

            // The status line spans the cell's full width at its bottom edge and is cut to one
            // line with an ellipsis.
            if (isActionTime.show) {
                Text(
                    text = isActionTime.status,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 2.dp),
                    color = isActionTime.statusColor ?: colorBlack,
                    fontSize = displayService.getFontSize(9f).sp,
                    lineHeight = 10.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Month title row with previous/next buttons on either side of a 140dp tappable title that opens
 * the picker. A separate pill at the top-end, rounded only on its left, triggers onBackToday.
 */
@Composable
private fun TgCalendarHeader(
    nowDate: CalendarWeekCell,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onPickDate: () -> Unit,
    onBackToday: () -> Unit,
) {
    val colorBlack = colorResource(R.color.color_000000)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.height(45.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CalendarIconButton(symbol = "", iconSize = 12.5f, color = colorBlack, onClick = onPrevious)
            Row(
                modifier = calendarNoPressClick(
                    modifier = Modifier
                        .width(140.dp)
                        .height(50.dp),
                    onClick = onPickDate
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.weight(1f))
                // The year and month strings are joined with nothing between them.
                Text(
                    text = "${nowDate.year}${nowDate.month}",
                    color = colorBlack,
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                )
                Icon(
                    symbol = "",
                    iconSize = 12f,
                    modifier = Modifier.padding(start = 6.dp),
                    iconColor = colorBlack
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            CalendarIconButton(symbol = "", iconSize = 12.5f, color = colorBlack, onClick = onNext)
        }

            // Drawn over the title row inside the same Box, so it overlaps the right side of the
            // header rather than taking its own line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopEnd)
                    .padding(top = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.weight(1f))

                Row(
                    modifier = calendarNoPressClick(
                        modifier = Modifier
                            .height(25.dp)
                            .background(
                                colorResource(R.color.color_F0F0F0),
                                RoundedCornerShape(topStart = 25.dp, bottomStart = 25.dp)
                            ),
                        onClick = onBackToday
                    ).padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "",
                        color = colorBlack,
                        fontSize = displayService.getFontSize(11f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 15.sp
                    )
                }
            }
    }
}

/**
 * Shows the weekday header, the week rows allowed by curWeekIndex, and a fold toggle bar. When
 * every week is shown, a large faint month number sits centred behind the grid.
 */
@Composable
private fun TgCalendarBody(
    weeks: List<List<CalendarWeekCell>>,
    calendar: CalendarDayInfo,
    clocks: List<CalendarClockItem>,
    nowDate: CalendarWeekCell,
    curWeekIndex: Int,
    onDateClick: (CalendarWeekCell) -> Unit,
    onToggle: () -> Unit
) {
    // Seven labels, one per column, matching the seven cells of each week row.
    val daysOfWeek = remember { listOf("", "", "", "", "", "", "") }
    val colorBlack = colorResource(R.color.color_000000)
    val colorGray = colorResource(R.color.color_8B8B8B)

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        if (curWeekIndex == -1) {
            Text(
                text = nowDate.month,
                modifier = Modifier.alpha(0.1f),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(200f).sp,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
            )
        }

        Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    daysOfWeek.forEach { day ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .height(45.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Spacer(modifier = Modifier.weight(1f))
                            Text(text = day, color = colorGray, fontSize = displayService.getFontSize(12f).sp)
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }

                // Every row is drawn when expanded (-1). When folded, only the row whose index
                // equals curWeekIndex is drawn, so an index past the last row shows no weeks.
                weeks.forEachIndexed { index, week ->
        	    		if (curWeekIndex == -1 || index == curWeekIndex) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top
                        ) {
            	        	week.forEach { dateCell ->
                                Box(
                                    modifier = Modifier.weight(1f),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Each cell is converted to the slimmer CalendarWeekItem for
                                    // drawing, but the click hands back the original cell so the
                                    // core receives its full data.
                                    TgCalendarItem(
                                        weeks = dateCell.toWeekItem(),
                                        calendar = calendar,
                                        clocks = clocks,
                                        onChange = { onDateClick(dateCell) }
                                    )
                                }
                            }
                        }
        	    		}
        	    	}
                // Full-width bar with a divider on each side of an icon. The icon symbol depends
                // on whether the view is expanded, and tapping anywhere on the bar calls onToggle.
                Row(
                    modifier = calendarNoPressClick(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(30.dp)
                            .padding(horizontal = 15.dp),
                        onClick = onToggle
                    ),
												verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier.weight(1f),
												contentAlignment = Alignment.TopStart
                    ) { DividerLine() }
                    Icon(
                        symbol = if (curWeekIndex == -1) "" else "",
                        modifier = Modifier.padding(horizontal = 10.dp),
                        iconSize = 16f,
                        iconColor = colorBlack
                    )
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { DividerLine() }
                }
            }
        }
    }

/**
 * Fixed 50dp square hit area with the icon centred horizontally by equal spacers.
 */
@Composable
private fun CalendarIconButton(symbol: String, iconSize: Float, color: Color, onClick: () -> Unit) {
    Row(
        modifier = calendarNoPressClick(
            modifier = Modifier
                .width(50.dp)
                .height(50.dp),
            onClick = onClick
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.weight(1f))
        Icon(symbol = symbol, iconSize = iconSize, iconColor = color)
        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * Makes a modifier clickable with indication set to null, so taps show no ripple. The interaction
 * source is remembered per call site, so each caller keeps its own across recompositions.
 */
@Composable
private fun calendarNoPressClick(
    modifier: Modifier,
    onClick: () -> Unit
): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return modifier.clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick
    )
}

/**
 * Builds the cell's clock status on every call. An entry with a blank colour counts as having no
 * status.
 */
@Composable
private fun rememberCalendarItemStatus(
    fullDate: String,
    clocks: List<CalendarClockItem>
): CalendarItemStatus {
    val colorBlack = colorResource(R.color.color_000000)
    // Rest entries are skipped, and when several entries share the date only the first non-rest
    // one is used.
    val clock = clocks.firstOrNull { it.date == fullDate && !it.rest }
    if (clock == null || clock.color.isBlank()) {
        return CalendarItemStatus(show = false, color = Color.Transparent, status = "", statusColor = null)
    }

    // In the isToday case the joined status list is replaced by a fixed text in red; otherwise the
    // statuses are joined with spaces and shown in black.
    val isToday = clock.approval == ""
    return CalendarItemStatus(
        show = true,
        color = parseCalendarColor(clock.color, Color(0xFF279F45)),
        status = if (isToday) "" else clock.status.joinToString(" "),
        statusColor = if (isToday) Color(0xFFC40000) else colorBlack
    )
}

/**
 * Keeps only the four fields a day cell needs to draw itself.
 */
private fun CalendarWeekCell.toWeekItem(): CalendarWeekItem {
    return CalendarWeekItem(
        fullDate = fullDate,
        date = date,
        isDay = isDay,
        disable = disable
    )
}

/**
 * Turns a dash-separated date into a GregorianCalendar at midnight. Missing year or month fall
 * back to the current ones and a missing day becomes 1, so "2024-03" gives 1 March 2024.
 */
internal fun parseCalendarDate(date: String): GregorianCalendar {
    // A blank input yields today, built from year, month and day only, so the time part is
    // dropped.
    if (date.isBlank()) {
        val calendar = Calendar.getInstance()
        return GregorianCalendar(
            calendar.get(java.util.Calendar.YEAR),
            calendar.get(java.util.Calendar.MONTH),
            calendar.get(java.util.Calendar.DAY_OF_MONTH)
        )
    }

    // Parts that aren't numbers are dropped rather than kept as gaps, so later parts move up.
    // "2024-x-05" is read as year 2024, month 5.
    val parts = date.split('-').mapNotNull { it.toIntOrNull() }
    val calendar = Calendar.getInstance()
    // The month is turned from 1-based to Calendar's 0-based form. The default GregorianCalendar
    // is lenient, so values out of range roll over; for example "2024-13-01" becomes 1 January
    // 2025.
    return GregorianCalendar(
        parts.getOrNull(0) ?: calendar.get(java.util.Calendar.YEAR),
        (parts.getOrNull(1) ?: (calendar.get(java.util.Calendar.MONTH) + 1)) - 1,
        parts.getOrNull(2) ?: 1
    )
}

/**
 * Function form of the extension below. Both compile to the same JVM signature, so this one is
 * given a separate JVM name to avoid the clash.
 */
@JvmName("toCalendarDateInfoOf") internal fun toCalendarDateInfo(calendar: GregorianCalendar): CalendarDateInfo = calendar.toCalendarDateInfo()

/**
 * Formats month and day with two digits, so 5 March 2024 gives fullDate "2024-03-05". day is
 * DAY_OF_WEEK minus 1, which maps Sunday to 0 through Saturday to 6.
 */
internal fun GregorianCalendar.toCalendarDateInfo(): CalendarDateInfo {
    val year = get(java.util.Calendar.YEAR)
    val month = (get(java.util.Calendar.MONTH) + 1).toString().padStart(2, '0')
    val date = get(java.util.Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
    return CalendarDateInfo(
        fullDate = "$year-$month-$date",
        year = year,
        month = month,
        date = date,
        day = get(java.util.Calendar.DAY_OF_WEEK) - 1
    )
}

/**
 * Accepts an optional leading '#' and surrounding spaces. Any text that isn't hex falls back to
 * the given colour.
 */
private fun parseCalendarColor(value: String, fallback: Color): Color {
    val hex = value.trim().removePrefix("#")
    val parsed = hex.toLongOrNull(16) ?: return fallback
    // Six digits are RGB and made opaque, so "#279F45" gives 0xFF279F45. Eight digits are used as
    // ARGB as they stand. Any other length returns the fallback.
    return when (hex.length) {
        6 -> Color(parsed or 0xFF000000)
        8 -> Color(parsed)
        else -> fallback
    }
}
