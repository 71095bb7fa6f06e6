/*
 * Shows the signed-in user's own attendance in a scrolling column: a month summary card, a leave
 * row and a daily record card with a calendar and on-duty and off-duty entries. MyStatistics owns
 * all page state as remembered MutableState holders and passes the holders, not their values, to
 * the loaders, so the loaders can write results back and trigger recomposition. The loaders post
 * to HTTP endpoints on the IO dispatcher and convert the loose response maps into MonthData,
 * DayRecords, record nodes and locations, filling blank fields with defaults. Taps go out through
 * onNavigate with a route and a parameter map, and the leave and patch actions first pass through
 * check. A refresh event subscribed in DisposableEffect reruns the load silently until the page
 * leaves composition.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import kotlinx.coroutines.launch
import cn.valrorio.common.utils.EventUtil
import androidx.compose.runtime.State
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.CalendarClockItem
import cn.valrorio.core.utils.Logger
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.CalendarChangeEvent
import cn.valrorio.common.components.CalendarMonthSwitchEvent
import cn.valrorio.common.components.TgCalendar
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.border

/*
 * Attendance statistics page: loads the data on first composition and shows the
 * month card, the ask-off row and the record card inside a scrolling column.
 */
@Composable
fun MyStatistics(
    modifier: Modifier = Modifier,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // remember keeps one Logger for the whole life of this composable instead of building a new
    // one on each recomposition.
    val logger = remember { Logger("AttendanceMyStatistics") }
    // Coroutines launched from callbacks run in this scope, so calendar loads, patch checks and
    // event-driven reloads are cancelled when MyStatistics leaves composition.
    val scope = rememberCoroutineScope()
    // The effects and click lambdas read onNavigateState.value when they run, so a new onNavigate
    // from the parent is used without restarting the Unit-keyed effects.
    val onNavigateState = rememberUpdatedState(onNavigate)
    val scrollState = rememberScrollState()
    val primaryColor = colorResource(id = R.color.color_1890FF)
    // Starts at 0L and is handed to every reload call; reload decides what it holds.
    val lastBookId = remember { mutableLongStateOf(0L) }
    // Every state below starts with a placeholder (empty lists, a default setting, the current
    // month, today's empty record, the end of this month), so the first frame can render before
    // any response arrives.
    val orgTree = remember { mutableStateOf<List<MyStatisticsGroupNode>>(emptyList()) }
    val attendanceSetting = remember { mutableStateOf(MyStatisticsAttendanceSettingLite()) }
    val clocks = remember { mutableStateOf<List<CalendarClockItem>>(emptyList()) }
    val month = remember { mutableStateOf(MonthData(currentMonthNumberText())) }
    // The default record has an empty date, and copy puts today in it, so getDayData has a date to
    // request on the first load.
    val records = remember { mutableStateOf(createDefaultRecords().copy(date = currentDateText())) }
    // Becomes the calendar's endDate, so days after it are out of the calendar's range.
    val maxDate = remember { mutableStateOf(currentMonthEndText()) }

    // A Unit key runs this once on first composition; recomposition does not repeat the load, and
    // later loads come from the refresh event or from calendar changes.
    LaunchedEffect(Unit) {
        reload(lastBookId, orgTree, clocks, attendanceSetting, month, records, maxDate, logger)
    }
    // A Unit key subscribes once; `this` is passed so the helper can return the
    // DisposableEffectResult that Compose disposes when the page leaves.
    DisposableEffect(Unit) {
        myStatisticsDisposableEffect(
            scope,
            lastBookId,
            orgTree,
            clocks,
            attendanceSetting,
            month,
            records,
            maxDate,
            logger,
            this
        )
    }

    // The grey background fills the screen behind the white cards, so the 12dp top paddings on the
    // cards show as grey gaps.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color = colorResource(id = R.color.color_F0F0F0))
    ) {
        // verticalScroll comes before padding, so the 15dp side padding is inside the scrolling
        // content and the cards keep their inset while scrolling.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The card reports "month" for its title row or "month:" plus an item's name, and that
            // string becomes the collect route's type parameter.
            MyStatisticsMonthCard(month = month.value) { item ->
                myStatisticsOpenCollect(month, onNavigateState, logger, item)
            }

            // The leave tap goes through check before navigating; a false result leaves the user
            // on this page.
            MyStatisticsAskOffRow { myStatisticsAskOff(orgTree, attendanceSetting, logger, onNavigateState) }

            // The card receives plain values, and its callbacks write back through the states and
            // the scope, so a picked day reloads and recomposes the card.
            MyStatisticsRecordCard(
                records = records.value,
                clocks = clocks.value,
                endDate = maxDate.value,
                outStatusColor = primaryColor,
                onCalendarChange = { openTime -> onCalendarChange(scope, records, logger, clocks, openTime) },
                onPatchClick = { time -> myStatisticsOnPatchClick(scope, orgTree, attendanceSetting, logger, records, onNavigateState, time) },
                onLocationClick = { location ->
                    myStatisticsOpenLocation(onNavigateState, logger, location)
                }
            )
            // Adds 200dp of empty space below the last card, so the end of the content can scroll
            // further up.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

// Loads the user's month and day attendance data over HTTP and stores the results in state.
internal suspend fun getMonthData(logger: Logger, monthDataState: MutableState<MonthData>) {
  // Without a positive user id and book id, the function returns before any request and the month
  // state keeps its previous value.
  val userId = userService.user.userId
  val bookId = bookManagerService.book.bookId
  if (userId <= 0L || bookId <= 0L) return

  try {
    // withContext moves only the post onto the IO dispatcher; execution returns to the caller's
    // dispatcher before the state is written.
    val res = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        "attendance/get/myMonthData",
        mapOf(
          "userId" to userId,
          "bookId" to bookId
        )
      )
    }

    // Only a 200 response code changes the state; any other code leaves the old month data in
    // place with nothing logged.
    if (res.responseCode() == 200) {
      // toMonthData turns a value that is not a map into an empty map, so a missing data field
      // still produces a MonthData built from defaults.
      val parsed = res["data"].unwrapData().toMonthData()
      // A blank date from the server keeps the date already in state, and if that is blank too,
      // the current month text is used, so the header always has a month to show.
      val safe = if (parsed.date.isBlank()) {
        parsed.copy(date = monthDataState.value.date.ifBlank { currentMonthNumberText() })
      } else parsed
      monthDataState.value = safe
    }
  } catch (err: Exception) {
    // Errors are logged with their message, or an empty string when there is none; the state is
    // left unchanged and the user gets no notice.
    logger.error("[AttendanceMyStatistics] attendance/get/myMonthData error", err.message ?: "")
  }
}

/**
 * Loads one day's record into dayRecordsState and then the calendar markers through getClockDates;
 * date picks the day, and silent skips the loading cover.
 */
internal suspend fun getDayData(
  logger: Logger,
  dayRecordsState: MutableState<DayRecords>,
  clockDatesState: MutableState<List<CalendarClockItem>>,
  silent: Boolean = false,
  date: String? = null
) {
  val userId = userService.user.userId
  val bookId = bookManagerService.book.bookId
  // An explicit date is trimmed; when date is null or blank, the date already in state is used
  // instead, so a caller can reload the current day without passing one.
  val targetDate = date?.trim().orEmpty().ifBlank { dayRecordsState.value.date.trim() }
  // Returns before showLoading, so an early exit never leaves a loading cover with no matching
  // hide.
  if (userId <= 0L || bookId <= 0L || targetDate.isBlank()) return

  // Each showLoading is paired with the hideLoading in finally, which runs after success, a
  // non-200 code or an exception, so the cover is always taken down.
  val needLoading = !silent
  if (needLoading) Uni.showLoading()
  try {
    val res = withContext(Dispatchers.IO) {
      httpManager.post<Map<String, Any?>>(
        "attendance/get/myDayData",
        mapOf(
          "userId" to userId,
          "bookId" to bookId,
          "date" to targetDate
        )
      )
    }
    if (res.responseCode() == 200) {
      val parsed = res["data"].unwrapData().toDayRecords()
      // A blank date in the response is replaced by the requested date, so the calendar stays on
      // the day the user picked.
      val safeDay = if (parsed.date.isBlank()) parsed.copy(date = targetDate) else parsed
      dayRecordsState.value = safeDay
      // This call finishes before finally runs, so the loading cover stays up until the clock
      // markers have loaded.
      getClockDates(logger, dayRecordsState, clockDatesState, safeDay.date)
    }
  } catch (err: Exception) {
    // Logs only; the previous record and markers stay on screen.
    logger.error("[AttendanceMyStatistics] attendance/get/myDayData error", err.message ?: "")
  } finally {
    if (needLoading) Uni.hideLoading()
  }
}

// 个人统计卡片（月）容器：白色、圆角5、高度130，含：标题+审批提示、月汇总数据项
@Composable
private fun MyStatisticsMonthCard(
    month: MonthData,
    onCollect: (String) -> Unit
) {
    // padding comes before height, clip and background, so the 12dp top gap stays outside the
    // white rounded area; the 130dp holds the 50dp title row and the 72dp item row with 8dp left
    // below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(130.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.Start
    ) {
        // 第一行：标题 + 审批提示 + 右箭头
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp))
                .clickable { onCollect("month") },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左：箭头图标 + 标题
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.arrow_red2),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 15.dp)
                        .size(15.dp)
                )
                // monthDateText falls back to the current month when the stored date is blank, so
                // the title never shows an empty month.
                Text(
                    text = "我的${month.monthDateText()}月汇总",
                    modifier = Modifier.padding(start = 8.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // 右：审批提示（有待审批时显示）+ 右箭头
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The approval prompt and its image appear only when the pending-approval count is
                // above zero; a count of zero or less hides both.
                if (month.approval > 0) {
                    Text(
                        text = "有打卡等待审批",
                        modifier = Modifier
                            .padding(end = 5.dp),
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                    Image(
                        painter = painterResource(R.drawable.approval),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 5.dp)
                            .size(27.5.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                Icon(
                    symbol = "\ueac3",
                    iconSize = 11f,
                    iconColor = colorResource(R.color.color_000000),
                    modifier = Modifier.padding(end = 15.dp)
                )
            }
        }

        // 第二行：月汇总数据项
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // monthItems always returns three items, and weight(1f) gives each one a third of the
            // width; a tap reports "month:" followed by the name shown under the number.
            month.monthItems().forEach { item ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .height(72.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .clickable { onCollect("month:${item.name}") },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // The count is drawn on a single line at the largest font in the card, and the
                    // name below it is ellipsized when too wide.
                    Text(
                        text = item.value.toString(),
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(25f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                    Text(
                        text = item.name,
                        modifier = Modifier.fillMaxWidth().padding(start = 2.dp, top = 5.dp, end = 2.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

// Month card selection callbacks: an empty type clears the selection.
private fun monthCardClearSelection(onSelect: (String) -> Unit) {
    onSelect("")
}

private fun monthCardTypeSelected(onSelect: (String) -> Unit, item: MonthSummaryItem) {
    onSelect(item.type)
}

/**
 * A 50dp white row whose whole area is one tap target; the click area comes after the padding, so
 * the 12dp grey gap above it does not respond to taps.
 */
@Composable
private fun MyStatisticsAskOffRow(
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(50.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween

    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {

            Image(
                painter = painterResource(R.drawable.arrow_red2),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(15.dp)
            )

            Text(
                text = "请假",
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_000000),
                modifier = Modifier.padding(
                    start = 8.dp
                )
            )
        }

        Icon(
            symbol = "\ueac3",
            iconSize = 11f,
            modifier = Modifier.padding(
                end = 15.dp
            ),
            iconColor = colorResource(R.color.color_000000)
        )
    }
}

/**
 * Events with an empty fulldate are dropped, so a change without a date never triggers a load;
 * unlike handleMonthSwitch, this check uses isNotEmpty, so a fulldate made only of spaces still
 * passes here.
 */
private fun handleCalendarChange(
    onCalendarChange: (String) -> Unit,
    event: CalendarChangeEvent
) {
    if (event.fulldate.isNotEmpty()) {
        onCalendarChange(event.fulldate)
    }
}

/**
 * Unlike handleCalendarChange, this always calls onCalendarChange: with the event's fulldate when
 * it has text, otherwise with the year and month.
 */
private fun handleMonthSwitch(
    onCalendarChange: (String) -> Unit,
    event: CalendarMonthSwitchEvent
) {
    if (event.fulldate.isNotBlank()) {
        onCalendarChange(event.fulldate)
    } else {
        // Fallback when the event has no date: builds "year-MM" from the event's year and
        // month; %02d keeps the month two digits wide.
        onCalendarChange("${event.year}-${"%02d".format(event.month)}")
    }
}

// Record card: the calendar, the work-time summary, and the on-duty and off-duty record nodes.
@Composable
private fun MyStatisticsRecordCard(
    records: DayRecords,
    clocks: List<CalendarClockItem>,
    endDate: String,
    outStatusColor: Color,
    onCalendarChange: (String) -> Unit,
    onPatchClick: (String) -> Unit,
    onLocationClick: (DayRecordLocation) -> Unit
) {
    // The bottom padding of 15dp is outside the white background, and together with the 200dp
    // spacer it sets the space under the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 15.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(color = colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.height(50.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.arrow_red2),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(15.dp)
            )

            Text(
                text = "我的每日打卡记录",
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The selected day follows records.date, so the calendar moves whenever a loaded record
        // carries a new date; day picks and month switches both reach the same onCalendarChange.
        TgCalendar(
            date = records.date,
            clocks = clocks,
            startDate = "1993-12-30",
            endDate = endDate,
            onChange = { event -> handleCalendarChange(onCalendarChange, event) },
            onMonthSwitch = { event -> handleMonthSwitch(onCalendarChange, event) }
        )
        // times and hour come straight from the loaded record; hour is text and toDayRecords
        // defaults it to "0" when blank.
        Text(
            text = "共${records.times}次打卡，工时${records.hour}小时",
            modifier = Modifier.padding(start = 15.dp, top = 5.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The marker column is a fixed 115dp tall and sits beside the two node entries, offset
            // 5dp from the top.
            MyStatisticsTimelineMarker(Modifier.padding(start = 15.dp, top = 5.dp))
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each node is a fixed 70dp high with a 35dp spacer between them; each patch
                // button sends its own fixed type string to onPatchClick.
                MyStatisticsRecordNode(
                    typeText = "上班",
                    node = records.on,
                    outStatusColor = outStatusColor,
                    onPatchClick = { onOnDutyPatchClick(onPatchClick) },
                    onLocationClick = onLocationClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(70.dp)
                )
                Spacer(Modifier.height(35.dp))
                MyStatisticsRecordNode(
                    typeText = "下班",
                    node = records.off,
                    outStatusColor = outStatusColor,
                    onPatchClick = { onOffDutyPatchClick(onPatchClick) },
                    onLocationClick = onLocationClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(70.dp)
                )
            }
        }
    }
}

/**
 * Passes a fixed literal as the patch type for the on-duty entry; myStatisticsOnPatchClick
 * receives it as its type argument.
 */
private fun onOnDutyPatchClick(onPatchClick: (String) -> Unit) {
    onPatchClick("=0&&4=>")
}

/**
 * Same as the on-duty handler, but passes the literal for the off-duty entry.
 */
private fun onOffDutyPatchClick(onPatchClick: (String) -> Unit) {
    onPatchClick("=1&&5=>")
}

/**
 * Height of the timeline marker column in dp; after two 12.5dp dots and 5dp of padding above and
 * below the bar, the connecting bar gets 115 − 25 − 10 = 80dp.
 */
private const val TIMELINE_INDICATOR_HEIGHT_DP = 115f

// Vertical timeline marker: a dot, a connecting bar that fills the remaining height, and another dot.
@Composable
private fun MyStatisticsTimelineMarker(
    modifier: Modifier = Modifier
) {
    androidx.compose.foundation.layout.Column(
        modifier = modifier
            .width(30.dp)
            .height(TIMELINE_INDICATOR_HEIGHT_DP.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(12.5.dp)
                .clip(CircleShape)
                .background(colorResource(id = R.color.color_A9A9A9))
        )

        // weight(1f) makes the bar take whatever height the two dots leave, so changing
        // TIMELINE_INDICATOR_HEIGHT_DP stretches only the bar.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 5.dp)
                .width(2.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colorResource(id = R.color.color_DCDCDC))
        )

        Box(
            modifier = Modifier
                .size(12.5.dp)
                .clip(CircleShape)
                .background(colorResource(id = R.color.color_A9A9A9))
        )
    }
}

// One day's attendance entry: status row with optional patch button, then an optional location link.
@Composable
private fun MyStatisticsRecordNode(
    typeText: String,
    node: DayRecordNode,
    outStatusColor: Color,
    onPatchClick: () -> Unit,
    onLocationClick: (DayRecordLocation) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // FlowRow wraps the title and status chips onto further lines when space runs short;
            // weight(1f) leaves the patch button its fixed 60dp.
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(7.5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                itemVerticalAlignment = Alignment.CenterVertically
            ) {
                MyStatisticsRecordNodeContent(node, typeText, outStatusColor)
            }
            // The button shows for any non-blank status other than "正常", unless the entry is a
            // rest day; for example "缺卡" shows "申请补卡", and "迟到" shows "申请重打".
            if (node.shouldShowPatchButton()) {
                // Only the left corners are rounded, giving a tab shape on the right edge.
                Row(
                    modifier = Modifier
                        .width(60.dp)
                        .height(20.dp)
                        .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 10.dp))
                        .background(colorResource(R.color.color_C40000))
                        .clickable(onClick = onPatchClick),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Setting lineHeight equal to the font size and turning off font padding keeps
                    // the label vertically centered in the 20dp button.
                    Text(
                        text = node.patchButtonText(),
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.color_save_text),
                        fontSize = displayService.getFontSize(11f).sp,
                        textAlign = TextAlign.Center,
                        lineHeight = displayService.getFontSize(11f).sp,
                        maxLines = 1,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                }
            }
        }
        // The location link appears only when the address has characters other than whitespace;
        // the coordinates are not checked.
        if (node.location.address.trim().isNotBlank()) {
            // The lambda is remembered per node and per onLocationClick, so it is rebuilt only
            // when either of them changes.
            val onLocationNodeClick = remember(node, onLocationClick) {
                { onLocationClick(node.location) }
            }
            Row(
                modifier = Modifier
                    .padding(top = 7.5.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .clickable(onClick = onLocationNodeClick),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Image(
                    painter = painterResource(id = R.drawable.location2),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(14.dp)
                )
                Text(
                    text = "查看定位 >>",
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(13f).sp,
                    lineHeight = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun MyStatisticsRecordNodeContent(
    node: DayRecordNode,
    typeText: String,
    dangerColor: Color,
) {
    // The children go straight into the caller's FlowRow: the title first, then each chip whose
    // condition holds, so several chips can appear at once.
    Text(
        text = node.recordTitle(typeText),
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(17f).sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // The out-of-range chip uses dangerColor for both its text and border; MyStatistics passes the
    // color_1890FF resource as that color.
    if (node.isOut) MyStatisticsStatusChip("超范围打卡", dangerColor, dangerColor)
    if (node.clockStatus.isNotBlank()) {
        // "正常" draws the status chip in the green resource; every other non-blank status draws it
        // in the red one.
        val normal = node.isNormalStatus()
        MyStatisticsStatusChip(
            text = node.statusText(typeText),
            textColor = colorResource(if (normal) R.color.color_279F45 else R.color.color_C40000),
            borderColor = colorResource(if (normal) R.color.color_279F45 else R.color.color_C40000),
        )
    }
    if (node.isRest) {
        MyStatisticsStatusChip(
            text = "休息",
            textColor = colorResource(R.color.color_C40000),
            borderColor = colorResource(R.color.color_C40000),
        )
    }
    if (node.isAskoff) {
        MyStatisticsStatusChip(
            text = "请假",
            textColor = colorResource(R.color.color_C40000),
            borderColor = colorResource(R.color.color_C40000),
        )
    }
}

private fun recordNodeLocationClick(
    onLocationClick: (DayRecordLocation) -> Unit,
    node: DayRecordNode,
) {
    onLocationClick(node.location)
}

@Composable
private fun MyStatisticsStatusChip(
    text: String,
    textColor: Color,
    borderColor: Color,
) {
    // The border uses the same 10dp shape as the clip, and the padding comes after it, so the
    // outline wraps the padded text.
    Row(
        modifier = Modifier
            .height(20.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 7.5.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
            lineHeight = getDisplayService().getFontSize(12f).sp,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}

/**
 * Gives an empty record: no date, no taps, "0" hours and default entries; MyStatistics puts
 * today's date into it before the first load.
 */
internal fun createDefaultRecords(): DayRecords {
    return DayRecords(
        date = "",
        times = 0,
        hour = "0",
        on = DayRecordNode(),
        off = DayRecordNode(),
    )
}

/**
 * Keeps only the manager flag from each map in the list.
 */
internal fun parseGroupList(value: Any?): List<MyStatisticsGroupNode> {
    return value.asMapList().map { map ->
        MyStatisticsGroupNode(
            manager = map.firstBoolean("manager"),
        )
    }
}

/**
 * Maps each entry to a CalendarClockItem; status is read as a list of strings, and every other
 * field as a single value.
 */
internal fun parseClockList(value: Any?): List<CalendarClockItem> {
    return value.asMapList().map { map ->
        CalendarClockItem(
            date = map.firstString("date"),
            rest = map.firstBoolean("rest"),
            color = map.firstString("color"),
            status = map["status"].asStringList(),
            approval = map.firstString("approval"),
        )
    }
}

/**
 * asMap().orEmpty() turns a null or non-map value into an empty map, so every field then comes
 * from the first* readers' handling of a missing key.
 */
private fun Any?.toMonthData(): MonthData {
    val map = asMap().orEmpty()
    return MonthData(
        date = map.firstString("date"),
        day = map.firstInt("day"),
        late = map.firstInt("late"),
        leave = map.firstInt("leave"),
        askoff = map.firstInt("askoff"),
        approval = map.firstInt("approval"),
    )
}

/**
 * A blank hour becomes "0", so the summary line always has a number before the hours unit.
 */
private fun Any?.toDayRecords(): DayRecords {
    val map = asMap().orEmpty()
    return DayRecords(
        date = map.firstString("date"),
        times = map.firstInt("times"),
        hour = map.firstString("hour").ifBlank { "0" },
        on = map["on"].toDayRecordNode(),
        off = map["off"].toDayRecordNode(),
    )
}

/**
 * A blank status becomes "未打卡", which recordTitle checks to choose between the clock time and the
 * not-clocked text.
 */
private fun Any?.toDayRecordNode(): DayRecordNode {
    val map = asMap().orEmpty()
    return DayRecordNode(
        status = map.firstString("status").ifBlank { "未打卡" },
        clockStatus = map.firstString("clockStatus"),
        clockTime = map.firstString("clockTime"),
        isOut = map.firstBoolean("isOut"),
        isAskoff = map.firstBoolean("isAskoff"),
        isRest = map.firstBoolean("isRest"),
        img = map.firstString("img"),
        remarks = map.firstString("remarks"),
        location = map["location"].toDayRecordLocation(),
    )
}

/**
 * The tianditu field is kept as a raw map, and an empty map is used when it is missing.
 */
private fun Any?.toDayRecordLocation(): DayRecordLocation {
    val map = asMap().orEmpty()
    return DayRecordLocation(
        address = map.firstString("address"),
        longitude = map.firstDouble("longitude"),
        latitude = map.firstDouble("latitude"),
        tianditu = map["tianditu"].asMap().orEmpty(),
    )
}

/**
 * The third slot holds early leaves only when askoff is 0 and leave is not: askoff 0 with leave 2
 * shows 早退 2, askoff 1 with leave 2 shows 请假 1, and both 0 shows 请假 0.
 */
private fun MonthData.monthItems(): List<MonthSummaryItem> {
    return buildList {
        add(MonthSummaryItem("出勤", "出勤(天)", day))
        add(MonthSummaryItem("迟到", "迟到(次)", late))
        // Early leaves take the third slot only when there is no leave to show
        if (askoff == 0 && leave != 0) {
            add(MonthSummaryItem("早退", "早退(次)", leave))
        } else {
            add(MonthSummaryItem("请假", "请假(天)", askoff))
        }
    }
}

/**
 * The date is trimmed first, so a date made only of whitespace also falls back to the current
 * month.
 */
private fun MonthData.monthDateText(): String {
    return date.trim().ifBlank { currentMonthNumberText() }
}

/**
 * Any status other than exactly "未打卡" shows the clock time, even when clockTime is blank.
 */
private fun DayRecordNode.recordTitle(typeText: String): String {
    return if (status != "未打卡") {
        "$typeText $clockTime"
    } else {
        "$typeText 未打卡"
    }
}

/**
 * Only the on-duty entry turns "严重迟到" into "迟到"; the off-duty entry, and every other status, shows
 * clockStatus as it is.
 */
private fun DayRecordNode.statusText(typeText: String): String {
    return if (typeText == "上班" && clockStatus == "严重迟到") {
        "迟到"
    } else {
        clockStatus
    }
}

private fun DayRecordNode.shouldShowPatchButton(): Boolean {
    return clockStatus.isNotBlank() && clockStatus != "正常" && !isRest
}

private fun DayRecordNode.patchButtonText(): String {
    return if (clockStatus == "缺卡") "申请补卡" else "申请重打"
}

private fun DayRecordNode.isNormalStatus(): Boolean {
    return clockStatus == "正常"
}

/**
 * Flattens the day record into plain maps for the patch route's parameters; each entry is
 * converted by its own toRouteMap.
 */
private fun DayRecords.toRouteMap(): Map<String, Any> {
    return mapOf(
        "date" to date,
        "times" to times,
        "hour" to hour,
        "on" to on.toRouteMap(),
        "off" to off.toRouteMap(),
    )
}

private const val ROUTE_MY_COLLECT = "pages/book/attendance/collect/my_collect/my_collect"

private const val ROUTE_PATCH_CLOCK = "pages/book/attendance/patch_clock/patch_clock"

// Reloads the statistics whenever the attendance page asks for a refresh.
private fun myStatisticsDisposableEffect(
    scope: CoroutineScope,
    lastBookId: MutableLongState,
    orgTree: MutableState<List<MyStatisticsGroupNode>>,
    clocks: MutableState<List<CalendarClockItem>>,
    attendanceSetting: MutableState<MyStatisticsAttendanceSettingLite>,
    month: MutableState<MonthData>,
    records: MutableState<DayRecords>,
    maxDate: MutableState<String>,
    logger: Logger,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    // The main page sends its refresh as this tab shows, while the page's own first load runs under the loading cover:
    // it reloads quietly. A cover of its own could come after the first load's had gone and take the next tap.
    val refreshSubscription = EventUtil.on("attendance-refresh-my") {
        // silent = true skips the loading cover; the reload runs in the composition's scope, so it
        // stops if the page leaves before it finishes.
        scope.launch { reload(lastBookId, orgTree, clocks, attendanceSetting, month, records, maxDate, logger, silent = true) }
    }
    // The subscription is wrapped as the effect's result, so it ends when Compose disposes the
    // DisposableEffect.
    return RefreshSubscriptionDisposable(refreshSubscription)
}

private fun myStatisticsOpenCollect(
    month: MutableState<MonthData>,
    onNavigate: State<(String, Map<String, Any?>) -> Unit>,
    logger: Logger,
    type: String
) {
    // Sends the current user id as the target, today's date and the type from the month card; the
    // date is today's even if the month state holds another month.
    onNavigate.value(ROUTE_MY_COLLECT, mapOf("target" to mapOf("userId" to userService.user.userId), "date" to currentDateText(), "type" to type))
}

private fun myStatisticsAskOff(
    orgTree: MutableState<List<MyStatisticsGroupNode>>,
    attendanceSetting: MutableState<MyStatisticsAttendanceSettingLite>,
    logger: Logger,
    onNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // check decides from the org tree and the attendance setting; a false result returns without
    // navigating.
    if (!check(orgTree, attendanceSetting, logger)) return
    onNavigate.value("pages/book/attendance/askoff/askoff/askoff", emptyMap())
}

// Opens the patch-clock page for the picked record; a pending approval is overwritten only after the user confirms.
private fun myStatisticsOnPatchClick(
    scope: CoroutineScope,
    orgTree: MutableState<List<MyStatisticsGroupNode>>,
    attendanceSetting: MutableState<MyStatisticsAttendanceSettingLite>,
    logger: Logger,
    records: MutableState<DayRecords>,
    onNavigate: State<(String, Map<String, Any?>) -> Unit>,
    type: String
) {
    if (!check(orgTree, attendanceSetting, logger)) return
    // The parameters are taken from records at tap time, before the request, so a reload during
    // the request does not change what is sent.
    val message = mapOf(
        "records" to records.value.toRouteMap(),
        "subject" to (if (type == "上班") "申请上班补卡" else "申请下班补卡"),
        "type" to type,
    )
    scope.launch {
        Uni.showLoading()
        try {
            // The approval query runs on the IO dispatcher, using the "补卡" label, the type and the
            // current records.
            val response = withContext(Dispatchers.IO) { patchClickResponse("补卡", type, records) }
            // The cover is removed before either branch, so the next page or the confirm dialog is
            // not hidden behind it.
            Uni.hideLoading()
            // A true result navigates straight away; any other result asks the user first, and the
            // route opens only when they confirm.
            if (response["data"].unwrapData().asBoolean()) {
                onNavigate.value(ROUTE_PATCH_CLOCK, message)
                return@launch
            }
            Uni.showModal(
                title = "提示",
                content = "当前已有待审批打卡，确定覆盖并重新打卡吗？",
                success = { if (it.confirm) onNavigate.value(ROUTE_PATCH_CLOCK, message) },
            )
        } catch (e: Exception) {
            // The exception path also removes the cover, then logs the error and shows a network
            // error toast, leaving the user on this page.
            Uni.hideLoading()
            logger.error("[AttendanceMyStatistics] attendance/check/approval error", e.message.orEmpty())
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}

private fun myStatisticsOpenLocation(
    onNavigate: State<(String, Map<String, Any?>) -> Unit>,
    logger: Logger,
    location: DayRecordLocation
) {
    // The map page receives the coordinates as one string, longitude first: longitude 1.5 and
    // latitude 2.5 give "1.5,2.5".
    onNavigate.value("pages/book/attendance/location/map/map", mapOf("lonlat" to "${location.longitude},${location.latitude}"))
}
