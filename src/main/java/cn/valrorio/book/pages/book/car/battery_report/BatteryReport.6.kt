package cn.valrorio.book.pages.book.car.battery_report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * 电池体检报告
 */
@Composable
fun BatteryReportPage(){

}

/**
 * 报告图片 / 报告链接 切换栏，链接页签仅在 showLink 为 true 时显示
 */
@Composable
private fun BatteryReportTabs(currentTab: Int, showLink: Boolean, onChange: (Int) -> Unit) {
    // The 50dp height matches each tab item, so the tabs fill the bar vertically.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BatteryReportTabItem(0, "报告图片", currentTab, onChange)
            // Indices are fixed at 0 and 1. If showLink is false while currentTab is 1, no tab is
            // highlighted.
            if (showLink) {
                BatteryReportTabItem(1, "报告链接", currentTab, onChange)
            }
        }
        // The divider is drawn after the Row, so it sits over the bottom edge of the tabs. It does
        // not push them up.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

/**
 * 单个页签，选中时标题变红并在底部显示指示条
 */
@Composable
private fun BatteryReportTabItem(index: Int, title: String, currentTab: Int, onClick: (Int) -> Unit) {
    Box(
        modifier = Modifier
            .width(85.dp)
            .height(50.dp)
            .clickable { onClick(index) },
        contentAlignment = Alignment.BottomCenter
    ) {
        // The explicit Center alignment overrides the Box's bottom alignment for the title only.
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = colorResource(if (currentTab == index) R.color.color_C40000 else R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17f).sp,
            fontWeight = FontWeight.Bold
        )
        // The bar is aligned to the bottom by the Box's contentAlignment. It is drawn after the
        // title, so it paints over anything beneath it.
        if (currentTab == index) {
            Box(
                modifier = Modifier
                    .width(60.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_C40000))
            )
        }
    }
}
