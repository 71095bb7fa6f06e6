package cn.valrorio.discover.pages.discover.car_maintain.permission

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

// Row for one maintenance contact: avatar, name and toggle, tappable, followed by a divider.
@Composable
private fun MaintainPermissionContactRow(contact: MaintainPermissionContact, onClick: () -> Unit) {
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // Inner row takes 92% of the width and is centered, so on a 360dp screen it is 331.2dp
        // with 14.4dp white margins each side. Only this row is clickable, so taps in those
        // margins do nothing.
        Row(
            modifier =
                Modifier.fillMaxWidth(fraction = 0.92f)
                    .height(50.dp)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .clickable { onClick() },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives this group whatever width the toggle leaves, keeping the toggle
            // pinned to the end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PermissionAvatar(contact.portrait)
                // The fixed 175dp width plus single-line ellipsis keeps long names from pushing
                // the toggle. Sizes go through the display service for font scaling.
                Text(
                    text = contact.displayName,
                    modifier = Modifier.padding(start = 10.dp).width(175.dp),
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                    lineHeight = getDisplayService().getFontSize(17f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            PermissionToggle(contact.isUseMaintain)
        }
    }
    // The divider sits outside the row, so it spans the full width rather than the 92% content
    // area.
    HorizontalDivider(thickness = 0.5f.dp, color = colorResource(id = R.color.color_DCDCDC))
}
