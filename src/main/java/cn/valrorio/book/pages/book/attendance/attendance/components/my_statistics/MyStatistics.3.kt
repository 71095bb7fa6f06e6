package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

// 个人统计卡片（月）容器：白色、圆角5、高度130，含：标题+审批提示、月汇总数据项
@Composable
private fun MyStatisticsMonthCard(
    month: MonthData,
    onCollect: (String) -> Unit
) {
    // Top padding comes before height, clip and background, so the 12dp gap above the card stays
    // transparent and the white card itself is 130dp. That holds the 50dp header row and the 72dp
    // item row with 8dp to spare.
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
                // The month text comes from monthDateText and is inserted before "月汇总".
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
                // The prompt and its image appear only for a positive approval count. Zero or a
                // negative value hides both.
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
                // The glyph size is a fixed 11f and does not go through getFontSize, so it ignores
                // the display font scaling used by the texts.
                Icon(
                    icon = "\ueac3",
                    size = 11f,
                    color = colorResource(R.color.color_000000),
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
            // Five items in a fixed order, each with weight 1, so they share the width equally.
            // The label also forms the click key "month:<name>", so renaming a label changes what
            // onCollect receives.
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
                    // Counts reach MonthSummaryItem through toFloat(). If value keeps that Float,
                    // toString shows a whole count as "3.0" rather than "3".
                    Text(
                        text = item.value.toString(),
                        modifier = Modifier.fillMaxWidth(),
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(25f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                    // The 2dp side padding keeps an ellipsised label from touching the
                    // neighbouring column.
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
    return if (ym.size >= 2) "${ym[1]}" else date
}
