package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// Price and remarks panel: lays out the wholesale price row, the date,
// binding and maintenance sections, and the remarks input.
@Composable
private fun PriceAndRemarksPanel(
    wholesalePrice: String,
    wholesaleRemarks: String,
    isCursor: Boolean,
    onPriceClick: () -> Unit,
    onRemarksChange: (String) -> Unit,
    showPublishRows: Boolean = false,
    wholesaleDate: String = "",
    days: String = "",
    detectionReportId: Long = 0,
    showWholesaleMaintenance: Boolean = true,
    maintenanceUrl: String = "",
    claimSettlement: String = "",
    batteryReport: String = "",
    isXny: Boolean = false,
    onDateClick: () -> Unit = {},
    onDetectionClick: () -> Unit = {},
    onToggleMaintenance: () -> Unit = {},
    onMaintenanceClick: () -> Unit = {},
    onClaimSettlementClick: () -> Unit = {},
    onBatteryReportClick: () -> Unit = {},
) {
    // Top padding is 0 so the price row starts at the panel's top edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        //批发价
        WholesalePriceRow(wholesalePrice, isCursor, onPriceClick)
        // This divider is drawn whether or not the publish rows show.
        PanelDivider()
        // The date, detection-report and maintenance rows appear only when showPublishRows is
        // true. It defaults to false, so callers that omit it get just the price row and the
        // remarks. The report row counts as bound only when detectionReportId is above zero, so
        // the default 0 shows it unbound.
        if (showPublishRows) {
            //批发日期
            WholesaleDateRow(wholesaleDate, days, onDateClick)
            PanelDivider()
            //绑定检测报告
            WholesaleBindingRow(
                title = "绑定检测报告",
                bound = detectionReportId > 0L,
                onClick = onDetectionClick,
            )
            PanelDivider()
            //是否维保
            WholesaleMaintenanceSection(
                showWholesaleMaintenance = showWholesaleMaintenance,
                maintenanceUrl = maintenanceUrl,
                claimSettlement = claimSettlement,
                batteryReport = batteryReport,
                isXny = isXny,
                onToggleMaintenance = onToggleMaintenance,
                onMaintenanceClick = onMaintenanceClick,
                onClaimSettlementClick = onClaimSettlementClick,
                onBatteryReportClick = onBatteryReportClick,
            )
            // Each row in this branch ends with its own divider, so the remarks label always sits
            // below one divider in either layout.
            PanelDivider()
        }
        //备注
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(41.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The font size comes from the display service with 14f as its input, not a fixed
            // 14.sp.
            Text(
                text = "备注说明",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
        }

        //备注输入
        WholesaleRemarksInput(wholesaleRemarks, onRemarksChange)

    }
}
