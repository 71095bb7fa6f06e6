package cn.valrorio.common.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.MoneyDisplay
import cn.valrorio.common.services.bookBillItemService

@Composable
private fun StockBigInfoColumn(
    bill: Bill,
    selected: Boolean,
    display: MoneyDisplay,
    showChuru: Boolean,
    showChuruStatus: Boolean,
) {
    Column(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp, top = 15.dp, bottom = 8.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        StockBigTitleRow(bill, showChuru, showChuruStatus)
        StockBigInfo1Row(bill, selected)
        StockBigInfo2Row(bill, selected, display)
        StockBigDateRow(bill, selected, display)
        StockBigDaysRow(bill)
        StockBigKaipiaoRow(bill)
        StockBigOverviewRow(bill)
    }
}

@Composable
private fun StockBigTitleRow(bill: Bill, showChuru: Boolean, showChuruStatus: Boolean) {
    // The title is recomputed only when a bill that is not equal to the previous one is passed in.
    val title = remember(bill) {
        bookBillItemService.getCarSystemTitle(bill)
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().offset(y = 1.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 账目已关闭。
            if (bill.closed) {
                StockAnyImage(
                    R.drawable.closed_acct,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(16.dp)
                )
            }

            // A report id of 0 means there is no report. The report icon wins over the detected
            // icon, so at most one of the two is shown.
            if (bill.detectionReportId != 0L) { // 有检测报告
                StockAnyImage(
                    R.drawable.report_tip,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(width = 45.dp, height = 13.5.dp)
                )
            } else if (bill.detected) { // 已检测
                StockAnyImage(
                    R.drawable.reported,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(width = 32.5.dp, height = 13.5.dp)
                )
            }
            // weight(1f) gives the title whatever width the leading icons leave over.
            StockFastText(
                title,
                fontSize = 14f,
                color = colorResource(R.color.color_272727),
                modifier = Modifier.weight(1f),
                bold = true
            )
        }

        // 出入库状态徽标。
        if (bookBillItemService.shouldShowChuru(showChuru) && showChuruStatus && bill.churuStatus != 0) {
            // The badge is measured at its natural size but reports a 0×0 layout at the top-end
            // corner, so it takes no room in the Box and never shrinks the title row. It is then
            // drawn shifted left by its own width and up 1.5dp, which keeps it inside the right
            // edge and lets it overlap the end of the title. No badge is drawn when getChuruStatus
            // returns null.
            bookBillItemService.getChuruStatus(bill.churuStatus)?.let { churuStatus ->
                StockAnyImage(
                    churuStatus.icon, null,
                    modifier = Modifier.align(Alignment.TopEnd).layout { measurable, constraints ->
                        // 测量子元素，不限制最小宽高（让它自然大小）
                        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                        // 关键：布局宽高设为 0，相当于“透明占位”
                        layout(0, 0) {
                            // 把子元素向左移出自己的“盒子”，并向上偏移 1.5dp
                            placeable.place(-placeable.width, -1.5.dp.roundToPx())
                        }
                    }.size(width = churuStatus.width.dp, height = churuStatus.height.dp),
                    scale = ContentScale.Fit
                )
            }
        }
    }
}
