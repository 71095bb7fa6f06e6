package cn.valrorio.common.components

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
import cn.valrorio.common.services.getBookBillItemService

@Composable
private fun SoldBigInfoColumn(
    item: Bill,
    selected: Boolean,
    memberRole: String,
    showChuru: Boolean,
    showChuruStatus: Boolean
) {
    Column(
        modifier = Modifier
            .padding(start = 10.dp, top = 15.dp, end = 10.dp, bottom = 8.dp)
            .fillMaxWidth()
    ) {
        SoldBigTitleRow(item, showChuru, showChuruStatus)
        SoldBigInfos1Row(item, selected)
        SoldBigInfosRow(item, selected, memberRole)
        SoldBigAssessOrExitRow(item)
        SoldBigGetCarRow(item, selected, memberRole)
        SoldBigSaleRow(item)
        SoldBigKaipiaoRow(item)
        SoldBigOverviewRow(item)
    }
}

@Composable
private fun SoldBigTitleRow(
    item: Bill,
    showChuru: Boolean,
    showChuruStatus: Boolean
) {
    val title = remember(item) { getBookBillItemService().getCarSystemTitle(item) }
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = 1.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (item.closed) {
                SoldAnyImage(
                    R.drawable.closed_acct,
                    null,
                    Modifier
                        .padding(end = 5.dp)
                        .size(16.dp)
                )
            }
            // A nonzero report id takes precedence, so the detected icon shows only when there is
            // no report.
            if (item.detectionReportId != 0L) {
                SoldAnyImage(
                    R.drawable.report_tip,
                    null,
                    Modifier
                        .padding(end = 5.dp)
                        .size(45.dp, 13.5.dp)
                )
            } else if (item.detected) {
                SoldAnyImage(
                    R.drawable.reported,
                    null,
                    Modifier
                        .padding(end = 5.dp)
                        .size(32.5.dp, 13.5.dp)
                )
            }
            // Weight gives the title whatever width the leading icons leave.
            SoldFastText(
                title,
                14f,
                colorResource(R.color.color_272727),
                Modifier.weight(1f),
                true
            )
        }
        // A churuStatus of 0 never shows a badge. Since the badge takes no space, it overlays the
        // end of the title row.
        if (getBookBillItemService().shouldShowChuru(showChuru) && showChuruStatus && item.churuStatus != 0) {
            val churuStatus = getBookBillItemService().getChuruStatus(item.churuStatus)
            // An unknown status code yields null, and then no badge is drawn.
            if (churuStatus != null) {
                SoldAnyImage(
                    churuStatus.icon,
                    null,
                    Modifier
                        .align(Alignment.TopEnd)
                        // Takes no space; draws the badge left of the top-end corner, slightly raised
                        .layout { measurable, constraints ->
                            val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                            layout(0, 0) {
                                // Because the reported size is zero at the top-end corner, an x of
                                // minus the width puts the badge's right edge on the box's right
                                // edge. A 40dp badge spans -40dp to 0.
                                placeable.place(-placeable.width, -1.5.dp.roundToPx())
                            }
                        }
                        .size(churuStatus.width.dp, churuStatus.height.dp),
                    ContentScale.Fit
                )
            }
        }
    }
}
