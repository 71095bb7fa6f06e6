package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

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

/*
 * Attendance statistics page: loads the data on first composition and shows the
 * month card, the ask-off row and the record card inside a scrolling column.
 */
@Composable
fun MyStatistics(
    modifier: Modifier = Modifier,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("AttendanceMyStatistics") }
    // Coroutines launched from the callbacks below are cancelled when this page leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Lambdas started later read the newest onNavigate through this state, so a new callback takes
    // effect without restarting either effect.
    val onNavigateState = rememberUpdatedState(onNavigate)
    val scrollState = rememberScrollState()
    val primaryColor = colorResource(id = R.color.color_1890FF)
    // A single holder shared by the loader and the disposable effect, so both see the same book
    // id, starting at 0.
    val lastBookId = remember { mutableLongStateOf(0L) }
    val orgTree = remember { mutableStateOf<List<MyStatisticsGroupNode>>(emptyList()) }
    val attendanceSetting = remember { mutableStateOf(MyStatisticsAttendanceSettingLite()) }
    val clocks = remember { mutableStateOf<List<CalendarClockItem>>(emptyList()) }
    // The month, date and end-of-month values are captured at first composition and are not
    // recomputed while the page stays shown.
    val month = remember { mutableStateOf(MonthData(currentMonthNumberText())) }
    val records = remember { mutableStateOf(createDefaultRecords().copy(currentDateText())) }
    val maxDate = remember { mutableStateOf(currentMonthEndText()) }

    // Runs once per entry into composition and is cancelled when the page leaves it. Recomposition
    // never reloads.
    LaunchedEffect(Unit) {
        myStatisticsReload(
            bookId = lastBookId,
            orgTree = orgTree,
            clocks = clocks,
            attendanceSetting = attendanceSetting,
            month = month,
            records = records,
            maxDate = maxDate,
            logger = logger
        )
    }
    // Keyed on Unit, so setup runs once per entry into composition. The helper gets this scope and
    // must return its onDispose result, which is what releases the work it sets up.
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

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color = colorResource(id = R.color.color_F0F0F0))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            MyStatisticsMonthCard(month = month.value) { item ->
                myStatisticsOpenCollect(month, onNavigateState, logger, item)
            }

            MyStatisticsAskOffRow { myStatisticsAskOff(orgTree, attendanceSetting, logger, onNavigateState) }

            MyStatisticsRecordCard(
                records = records.value,
                clocks = clocks.value,
                maxDate = maxDate.value,
                primaryColor = primaryColor,
                onCalendarChange = { openTime -> myStatisticsOnCalendarChange(scope, records, logger, clocks, openTime) },
                onPatchClick = { time -> myStatisticsOnPatchClick(scope, orgTree, attendanceSetting, logger, records, onNavigateState, time) },
                onLocationClick = { location ->
                    myStatisticsOpenLocation(onNavigateState, logger, location)
                }
            )
            // Adds 200dp of scroll range below the record card.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}
