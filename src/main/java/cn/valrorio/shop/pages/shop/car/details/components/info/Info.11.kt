package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R

/**
 * Dimension parameters are plain floats in dp units.
 */
@Composable
private fun InfoItem(
    label: String,
    value: String,
    highlight: Boolean = false,
    ghost: Boolean = false,
    labelWidth: Float = 57.5f,
    valueMarginLeft: Float = 5f
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 29.dp)
            // A ghost row keeps its space in the layout but is not visible.
            .alpha(if (ghost) 0f else 1f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.width(labelWidth.dp),
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = 13.sp,
            lineHeight = 15.sp
        )
        // The value takes all width left after the fixed label width, so long values wrap instead
        // of pushing the label.
        Text(
            text = itemTextValue(value),
            modifier = Modifier
                .weight(1f)
                .padding(start = valueMarginLeft.dp),
            color = if (highlight) Color(0xFFC40000) else colorResource(id = R.color.color_272727),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 15.sp
        )
    }
}

@Composable
private fun ReportEntryCard(
    bill: InfoBill,
    onClaimSettlementClick: () -> Unit,
    onMaintenanceClick: () -> Unit,
    onMileagerecordClick: () -> Unit,
    onBatteryReportClick: () -> Unit
) {
    // An entry is listed only when its show flag is set and its value is non-blank; order here
    // fixes the on-screen order.
    val entries = buildList {
        if (bill.showCustomerMaintain2 && bill.claimSettlement.isNotBlank()) {
            add(ReportEntry(R.drawable.maintain_icon, "\u51fa\u9669\u8bb0\u5f55", onClaimSettlementClick))
        }
        if (bill.showCustomerMaintain && bill.maintenance.isNotBlank()) {
            add(ReportEntry(R.drawable.maintenance_icon, "\u7ef4\u4fdd\u8bb0\u5f55", onMaintenanceClick))
        }
        if (bill.showCustomerMileagerecord && bill.mileagerecord.isNotBlank()) {
            add(ReportEntry(R.drawable.mileagerecord, "\u91cc\u7a0b\u8bb0\u5f55", onMileagerecordClick))
        }
        if (bill.showCustomerBattery && bill.batteryReport.isNotBlank()) {
            add(ReportEntry(R.drawable.battery, "\u7535\u6c60\u62a5\u544a", onBatteryReportClick))
        }
    }

    // With no entries nothing is emitted, so no empty white card or top padding appears.
    if (entries.isEmpty()) return

    // Padding comes before clip and background, so the 10dp margin stays outside the rounded white
    // card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 10.dp, end = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        entries.forEachIndexed { index, entry ->
            if (index > 0) Divider()
            ReportEntryRow(entry = entry)
        }
    }
}
