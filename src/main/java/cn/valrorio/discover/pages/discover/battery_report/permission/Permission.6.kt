package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// Row presenting one external battery member: avatar, name, phone, delete control and divider.
@Composable
private fun BatteryExternalMemberRow(
    member: BatteryExternalMember,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = colorResource(R.color.color_FFFFFF)
            ),
        horizontalArrangement = Arrangement.Center
    ) {
        // The outer Row centres this at 92% width, leaving 4% white margins on each side; the
        // clickable covers only this inset area.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .background(
                    color = colorResource(R.color.color_FFFFFF)
                )
                .clickable { onClick.invoke() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight takes the space left after the delete button, keeping that button at its
            // natural size on the right edge.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PermissionAvatar(member.avatar)
                // A fixed 175dp width bounds both lines, so the single-line ellipsis cuts long
                // names and phones at the same edge.
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(175.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Line heights are one unit above font size (16/17, 12/13) before both pass
                    // through the display service.
                    Text(
                        text = member.displayName,
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = getDisplayService().getFontSize(17f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    Text(
                        text = member.phone,
                        modifier = Modifier.padding(top = 2.5.dp),
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            DeleteMemberButton()
        }
    }
    // Emitted after the outer Row rather than inside it, so the divider lands in the caller's
    // layout and spans its full width, not the 92% inset. It stacks below the row only when the
    // caller is a column.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}
