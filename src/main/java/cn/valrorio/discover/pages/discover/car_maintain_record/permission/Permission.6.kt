package cn.valrorio.discover.pages.discover.car_maintain_record.permission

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
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

// Draws one external member row: avatar, name and phone, with a delete button and a divider.
@Composable
private fun MaintainRecordExternalMemberRow(
    member: MaintainRecordExternalMember,
    onClick: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        // Centred by the outer Row, this 92% width leaves a 4% white margin on each side. Only
        // this inner Row is clickable, so taps in the margins do not call onClick.
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable { onClick() }
        ) {
            // Weight 1 gives the avatar and text all the width left over, so the delete button
            // keeps its own size at the end.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f)
            ) {
                PermissionAvatar(member.avatar)
                // The fixed 175.dp width caps the text; longer names and phones are cut to one
                // line with an ellipsis.
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(175.dp)
                ) {
                    // Sizes pass through displayService, and line height uses the next size up (16
                    // to 17, 12 to 13).
                    Text(
                        text = member.getDisplayName(),
                        fontSize = displayService.getFontSize(16f).sp,
                        color = colorResource(id = R.color.color_000000),
                        fontWeight = FontWeight.Bold,
                        lineHeight = displayService.getFontSize(17f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = member.phone,
                        fontSize = displayService.getFontSize(12f).sp,
                        color = colorResource(id = R.color.color_A9A9A9),
                        lineHeight = displayService.getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 2.5.dp)
                    )
                }
            }
            DeleteMemberButton()
        }
    }
    // Sits outside the outer Row, so the caller's layout places it and the 92% inset does not
    // apply.
    HorizontalDivider(
        color = colorResource(id = R.color.color_DCDCDC),
        thickness = 0.5.dp
    )
}
