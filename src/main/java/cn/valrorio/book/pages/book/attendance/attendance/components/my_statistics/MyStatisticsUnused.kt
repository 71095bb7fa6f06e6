/*
 * Turns a MonthData into what a monthly summary shows. One function builds a fixed list of five
 * labeled items: abnormal, overtime, late, leaving early and absence, in that order. Each count is
 * converted to a Float. The other function cuts the month text for a title out of the date field
 * by splitting it on "-". Both are private extensions that only read the receiver, so their
 * results depend on nothing but its fields.
 */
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

// 月汇总数据项
private fun MonthData.monthItems(): List<MonthSummaryItem> = listOf(
    MonthSummaryItem("异常", abnormal.toFloat()),
    MonthSummaryItem("加班", overtime.toFloat()),
    MonthSummaryItem("迟到", late.toFloat()),
    MonthSummaryItem("早退", leaveEarly.toFloat()),
    MonthSummaryItem("旷工", absent.toFloat())
)

// 标题中的月份文本
private fun MonthData.monthDateText(): String {
    // Only the second "-" segment is kept, as written: "yyyy-MM" gives "MM", leading zero
    // included. A value with no "-" is shown whole.
    val ym = date.split("-")
    // The template only wraps ym[1], so the result is that segment unchanged. Split keeps empty
    // parts, so "abc-" gives two parts and returns an empty string rather than falling back to the
    // whole value.
    return if (ym.size >= 2) "${ym[1]}" else date
}
