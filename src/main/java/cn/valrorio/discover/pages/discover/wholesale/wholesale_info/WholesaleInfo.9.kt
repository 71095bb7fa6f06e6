package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

/**
 * Lists sub report rows under the switch only while it is on. The battery report row and the label
 * suffix both depend on isXny.
 */
@Composable
private fun WholesaleMaintenanceSection(
    showWholesaleMaintenance: Boolean,
    maintenanceUrl: String,
    claimSettlement: String,
    batteryReport: String,
    isXny: Boolean,
    onToggle: () -> Unit,
    onMaintenanceClick: () -> Unit,
    onClaimSettlementClick: () -> Unit,
    onBatteryReportClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label the leftover width, so a long text is cut to one ellipsized
        // line and never squeezes the switch.
        Text(
            text = "允许查看出险/维保记录" + (if (isXny) "/电池报告" else ""),
            modifier = Modifier.weight(1f),
            color = colorResource(id = cn.valrorio.discover.R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // The switch holds no state of its own. It only redraws when the caller flips
        // showWholesaleMaintenance in onToggle.
        WholesaleSwitch(
            checked = showWholesaleMaintenance,
            onClick = onToggle
        )
    }

    // Sub report rows are only listed while the switch is on
    if (showWholesaleMaintenance) {
        PanelDivider()
        SubReportRow(
            "出险记录",
            isReportBound(claimSettlement),
            onClaimSettlementClick
        )
        PanelDivider()
        SubReportRow(
            "维保记录",
            isReportBound(maintenanceUrl),
            onMaintenanceClick
        )
        if (isXny) {
            PanelDivider()
            SubReportRow(
                "电池报告",
                isReportBound(batteryReport),
                onBatteryReportClick
            )
        }
    }
}

@Composable
private fun WholesaleSwitch(
    checked: Boolean,
    onClick: () -> Unit
) {
    val trackColor = if (checked) {
        cn.valrorio.discover.R.color.color_C40000
    } else {
        cn.valrorio.discover.R.color.color_DCDCDC
    }
    // The 42x24 track minus 2dp padding leaves 38x20, so the 20dp thumb slides 18dp between start
    // and end. Radii of half the height make a pill track and a round thumb.
    Box(
        modifier = Modifier
            .width(42.dp)
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colorResource(id = trackColor))
            .clickable { onClick() }
            .padding(2.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(id = cn.valrorio.discover.R.color.color_static_FFFFFF))
        )
    }
}
