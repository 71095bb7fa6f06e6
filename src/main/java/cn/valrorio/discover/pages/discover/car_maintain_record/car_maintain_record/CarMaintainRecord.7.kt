package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

private val MaintainRecordRed = Color(0xFFC40000)

@Composable
private fun RecordStatusCard(
    status: MaintainRecordStatus,
    modifier: Modifier = Modifier,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    // The same source is passed to clickable below, and indication is null there, so this pressed
    // state drives the only touch feedback the card shows.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val pressedColor = colorResource(R.color.color_pressed)
    // Modifier order matters: clip comes before background so the fill gets rounded corners, and
    // padding comes after clickable so the padded area is still tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (pressed || navigationPressed) pressedColor else colorResource(R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = "查询记录",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Only status 1 gets the grey tip; every other value, including unexpected ones, is
            // shown in red.
            Text(
                text = status.tip,
                color = if (status.status != 1) MaintainRecordRed else colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(15f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon("\ueac3", iconSize = 15f, color = colorResource(R.color.color_333333), modifier = Modifier.padding(start = 5.dp))
        }
    }
}
