package cn.valrorio.discover.pages.discover.car_maintain_record.permission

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

// Row for one maintenance-record permission contact: avatar, name, toggle and a divider.
@Composable
private fun MaintainRecordPermissionContactRow(
    contact: MaintainRecordPermissionContact,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Taking 92% of the width inside the centred outer row leaves about a 4% white margin on
        // each side. The whole 50dp row is clickable, so tapping the toggle also fires onClick.
        Row(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.92F)
                .height(50.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .clickable { onClick() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives this group all the width the toggle leaves free, keeping the toggle
            // at the end.
            Row(
                modifier = Modifier.weight(1.0F),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                PermissionAvatar(contact.portrait)
                // The fixed 175dp width with one line means long names are ellipsized, not
                // wrapped.
                Text(
                    text = contact.displayName,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(175.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16F).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    lineHeight = getDisplayService().getFontSize(17F).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Only the current state is passed; taps are handled by the row's onClick.
            PermissionToggle(contact.isUseMaintainRecord)
        }
    }

    // The divider sits outside the outer Row, so it is a second node in the caller's layout and
    // spans the full width, not the 92% inner row.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}
