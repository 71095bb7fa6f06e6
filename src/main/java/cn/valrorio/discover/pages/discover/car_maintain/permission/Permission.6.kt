package cn.valrorio.discover.pages.discover.car_maintain.permission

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

// 外部成员行
@Composable
fun MaintainExternalMemberRow(
    member: MaintainExternalMember,
    onClick: () -> Unit
) {
    // The full-width white outer row keeps the 8% side margins the same colour as the centred
    // inner row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center
    ) {
        // The click area covers only this 92% band at 50dp height, so taps on the white side
        // margins do nothing.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(50.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .clickable(onClick = onClick),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes all width the button leaves over, so the button stays at the right
            // edge.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                PermissionAvatar(member.avatar)
                // The fixed 175dp width makes long names and phones cut off with an ellipsis on
                // one line.
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .width(175.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Line height is one point above the font size (16 to 17), both passed through
                    // getFontSize.
                    Text(
                        text = member.displayName,
                        color = colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = getDisplayService().getFontSize(17f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = member.phone,
                        modifier = Modifier.padding(top = 2.5.dp),
                        color = colorResource(id = R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        lineHeight = getDisplayService().getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            DeleteMemberButton()
        }
    }
    // The divider sits outside the outer Row, so it spans the caller's full width, not the 92%
    // band.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC)
    )
}
