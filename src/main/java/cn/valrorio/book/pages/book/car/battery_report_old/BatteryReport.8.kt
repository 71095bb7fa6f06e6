package cn.valrorio.book.pages.book.car.battery_report_old

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import cn.valrorio.common.services.displayService

@Composable
private fun BatteryReportTabItem(
    index: Int,
    title: String,
    currentTab: Int,
    onClick: (Int) -> Unit
) {
    // BottomCenter puts the indicator bar at the bottom edge, while the title sets its own Center
    // alignment.
    Box(
        modifier = Modifier
            .width(85.dp)
            .height(50.dp)
            .clickable { onClick(index) },
        contentAlignment = Alignment.BottomCenter
    ) {
        Text(
            text = title,
            color = colorResource(if (currentTab == index) R.color.color_C40000 else R.color.color_000000),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.Center)
        )

        // 只在选中时显示底部指示条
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

@Composable
private fun BatteryReportPreview(
    reportData: BatteryReportData,
    linkPath: String,
    imgList: List<String>,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    onPreview: (index: Int) -> Unit,
    modifier: Modifier = Modifier
) {


    // Only the name "link" shows the web view. Any other name lists imgList, and an empty list
    // gives a blank white column, not the placeholder.
    if (reportData.name == "link") {
        // An empty or whitespace-only path shows the placeholder instead of loading.
        if (linkPath.isNotBlank()) {
            BatteryReportWebView(
                reportPath = linkPath,
                isDarkMode = isDarkMode,
                onWebViewReady = onWebViewReady,
                modifier = modifier.fillMaxWidth()
            )
        } else {
            BatteryReportEmpty(modifier = modifier.fillMaxWidth())
        }
    } else {
        LazyColumn(
            modifier = modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            items(
                count = imgList.size,
                key = { index -> "$index-${imgList[index]}" }
            ) { index ->
                BatteryReportPreviewItem(
                    url = imgList[index],
                    onClick = { onPreview(index) }
                )
            }
        }
    }
}

@Composable
private fun BatteryReportEmpty(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "暂无电池报告",
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}
