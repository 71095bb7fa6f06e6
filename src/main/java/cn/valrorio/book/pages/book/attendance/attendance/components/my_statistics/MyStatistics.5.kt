package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.CalendarChangeEvent
import cn.valrorio.common.components.CalendarClockItem
import cn.valrorio.common.components.CalendarMonthSwitchEvent
import cn.valrorio.common.components.TgCalendar
import cn.valrorio.common.services.getDisplayService

private fun handleCalendarChange(
    onCalendarChange: (String) -> Unit,
    event: CalendarChangeEvent
) {
    // An empty selection is dropped, so clearing the selection never calls onCalendarChange.
    if (event.selectedDate.isNotEmpty()) {
        onCalendarChange(event.selectedDate)
    }
}

private fun handleMonthSwitch(
    onCalendarChange: (String) -> Unit,
    event: CalendarMonthSwitchEvent
) {
    // A month switch always reports a value upward; a blank date falls back to the displayed year
    // and month.
    if (event.date.isNotBlank()) {
        onCalendarChange(event.date)
    } else {
        // Fallback when the event has no date: builds "year-MM" from the display fields. The +1
        // treats displayMonth as zero-based, so 0 gives "-01" and 11 gives "-12"; %02d keeps the
        // month two digits wide.
        onCalendarChange("${event.displayYear}-${"%02d".format(event.displayMonth + 1)}")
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
        // The range runs from a fixed start to the caller's endDate. Clock markers are
        // display-only, and both date and month changes report through onCalendarChange.
        TgCalendar(
            selectedDate = records.date,
            clocks,
            startDate = "1993-12-30",
            endDate = endDate,
            areClocksClickable = false,
            onDateChange = { event -> handleCalendarChange(onCalendarChange, event) },
            onMonthChange = { event -> handleMonthSwitch(onCalendarChange, event) }
        )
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
            MyStatisticsTimelineMarker(Modifier.padding(start = 15.dp, top = 5.dp))
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Both nodes share a fixed 70dp height with a 35dp gap, so their positions in the
                // row never depend on their content.
                MyStatisticsRecordNode(
                    title = "上班",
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
                    title = "下班",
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
 * Both patch handlers call the same callback and differ only in the fixed string, so the receiver
 * tells on-duty from off-duty by that argument alone.
 */
private fun onOnDutyPatchClick(onPatchClick: (String) -> Unit) {
    onPatchClick("=0&&4=>")
}

private fun onOffDutyPatchClick(onPatchClick: (String) -> Unit) {
    onPatchClick("=1&&5=>")
}
