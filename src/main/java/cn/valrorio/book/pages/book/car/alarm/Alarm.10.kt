package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * 车辆养护 - 提醒 / 新增提醒
 */
object AlarmAddArgs {
    const val KEY_VEHICLE_INFO_ID = "vehicle_info_id"
    const val CAR_VENDOR_KEY = "car_vendor_key"
    const val KEY_ALARM_DISPLAY = "alarm_display"
    const val KEY_ALARM_MAINTAIN_ID = "alarm_maintain_id"
}

/**
 * Sunday-first order, so index 0 is 周日 and index 1 is 周一.
 */
private val AlarmWeekdays = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

@Composable
private fun AlarmTipDialog(onClose: () -> Unit) {
    // Full-screen 30% black scrim behind the card. Only the confirm row calls onClose.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)),
        contentAlignment = Alignment.Center
    ) {
        // Clip comes before background so the white fill takes the rounded corners. The 50dp
        // bottom padding sits inside the centered box, so the card rides above center.
        Column(
            modifier = Modifier.fillMaxWidth(0.92f).padding(bottom = 50.dp)
                .clip(RoundedCornerShape(10.dp)).background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "提醒周期说明",
                modifier = Modifier.fillMaxWidth().padding(vertical = 15.dp),
                color = colorResource(R.color.color_272727),
                fontSize = displayService.getFontSize(17f).sp,
                textAlign = TextAlign.Center
            )
            AlarmTipParagraph("单次提醒：", "仅提醒一次，提醒时间到了之后将不再提醒;")
            // These texts state the month-end fallback, e.g. a yearly alarm set for Feb 29 fires
            // Feb 28 in a non-leap year.
            AlarmTipParagraph("每年提醒：", "每年循环提醒一次（如设置2月29日，如当年没有2月29日的，则会在28日提醒，即当月最后一天提醒）;")
            AlarmTipParagraph("每月提醒：", "每月循环提醒一次（如设置31日，且当月没有31日的，会在30日提醒，即当月最后一天提醒）;")
            AlarmTipParagraph("每日提醒：", "每天循环提醒一次。")
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_F0F0F0))
            // The whole 48dp row is the tap target, not only the text.
            Row(
                modifier = Modifier.fillMaxWidth().height(48.dp).clickable(onClick = onClose),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "确定",
                    color = colorResource(R.color.color_272727),
                    fontSize = displayService.getFontSize(17f).sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

@Composable
private fun AlarmTipParagraph(title: String, content: String) {
    // Title and content share the 0.813 width inside a horizontally centered column, so both start
    // at the same inset left edge.
    Text(
        title,
        modifier = Modifier.fillMaxWidth(0.813f),
        color = colorResource(R.color.color_C40000),
        fontSize = displayService.getFontSize(13f).sp
    )
    Text(
        content,
        modifier = Modifier.fillMaxWidth(0.813f).padding(top = 3.dp, bottom = 15.dp),
        color = colorResource(R.color.color_454545),
        fontSize = displayService.getFontSize(13f).sp,
        lineHeight = 20.sp
    )
}
