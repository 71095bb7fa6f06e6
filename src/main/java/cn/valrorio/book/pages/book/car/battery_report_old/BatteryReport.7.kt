package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// 更新两个开关状态，必要时把报告类型从 img 改为 link，并据此选择当前 Tab。
private fun confirmBatteryReportAction(
    saving: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    reportData: MutableState<BatteryReportData>,
    imageList: MutableState<List<String>>,
    linkInput: MutableState<String>,
    pdfInput: MutableState<String>,
    tabIndexState: MutableIntState
) {
    setSaving(saving, true)
    setLoading(loading, false)
    // Switch to link only when the type is img, no images exist, and a link or PDF is non-blank.
    // Any non-empty image list keeps img.
    if (readReportData(reportData).name == "img" && readImageList(imageList).isEmpty() && (readLinkInput(linkInput).isNotBlank() || readPdfInput(pdfInput).isNotBlank())) {
        // 没有图片但已有链接或 PDF 时，报告类型改为 link。
        writeReportData(reportData, readReportData(reportData).copy(name = "link"))
    }
    // This must run after the img-to-link switch above, so a report just switched to link gets a
    // link-side tab instead of tab 0.
    if (readReportData(reportData).name == "link") {
        // A filled PDF wins over a link. With pdf "" and a link set, tab 2 is chosen; with any
        // non-blank pdf, tab 1.
        val targetTab = if (readPdfInput(pdfInput).isBlank()) 2 else 1
        setTabIndex(tabIndexState, targetTab)
    } else {
        setTabIndex(tabIndexState, 0)
    }
}

// 页面缓存键由 bookId、billId、callbackId 和 type 组成。
private fun BatteryReportRouteState.pageCacheKey(): String {
    // Fields are joined with ":", e.g. bookId 1, billId 2, callbackId 3, type "a" gives
    // "battery-report-old:1:2:3:a".
    return buildString {
        append("battery-report-old")
        append(":")
        append(bookId)
        append(":")
        append(billId)
        append(":")
        append(callbackId)
        append(":")
        append(type)
    }
}

@Composable
private fun BatteryReportNavRight(
    primaryText: String,
    showModify: Boolean,
    onPrimaryClick: () -> Unit,
    onModifyClick: () -> Unit
) {
    Row(
        modifier = Modifier.padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = primaryText,
            modifier = Modifier.clickable(onClick = onPrimaryClick),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
        if (showModify) {
            Text(
                text = "修改",
                modifier = Modifier
                    .padding(start = 14.dp)
                    .clickable(onClick = onModifyClick),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun BatteryReportTabs(currentTab: Int, onChange: (Int) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // These indices (0 images, 1 PDF, 2 link) must match the tab numbers picked in
            // confirmBatteryReportAction.
            BatteryReportTabItem(0, "报告图片", currentTab, onChange)
            BatteryReportTabItem(1, "PDF文件", currentTab, onChange)
            BatteryReportTabItem(2, "报告链接", currentTab, onChange)
        }
        // Declared after the Row so it draws on top, pinned to the bottom of the 50dp box.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}
