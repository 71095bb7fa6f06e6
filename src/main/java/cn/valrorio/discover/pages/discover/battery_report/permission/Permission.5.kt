package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// One battery permission contact: avatar, name and toggle, followed by a divider.
@Composable
private fun BatteryPermissionContactRow(
    item: BatteryPermissionContact,
    onClick: () -> Unit
) {
    // Full-width white backdrop so the margins beside the inset row stay white.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center
    ) {
        // Inset to 92% and centred by the outer row; the click area covers only this inset, so
        // taps in the side margins do nothing.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable { onClick() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes the leftover width, which keeps the toggle at the end.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PermissionAvatar(item.portrait)
                // The fixed 175dp width with one line and ellipsis keeps a long name from pushing
                // the toggle along. Sizes go through the display service's font scaling.
                Text(
                    text = item.displayName,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(175.dp),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    lineHeight = getDisplayService().getFontSize(17f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            PermissionToggle(item.isUseBattery)
        }
    }
    // Placed outside the outer row, so the divider runs the full width instead of the 92% inset.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC)
    )
}
