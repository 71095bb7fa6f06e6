package cn.valrorio.shop.pages.shop.stores.stores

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
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

// A clickable row that shows a label on the left and a value on the right
// with an icon, and a divider below it. The "请选择" placeholder value is
// drawn grey and normal weight, any other value black and bold.
@Composable
private fun FormLine(
    label: String,
    value: String,
    onClick: () -> Unit
) {
    // clickable is applied before padding, so the whole 50dp-high row, including its 15dp side
    // padding, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clickable(onClick = { onClick() })
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = colorResource(R.color.color_000000)
        )
        // The value area is always 210dp wide whatever the value's length. SpaceBetween leaves the
        // label the remaining width.
        Row(
            modifier = Modifier.width(210.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End
        ) {
            // weight(1f) gives the value whatever the fixed 210dp area leaves after the icon and
            // its 8dp padding. Long values wrap to two lines, then end in an ellipsis. Only an
            // exact match of "请选择" gets the placeholder styling.
            Text(
                text = value,
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = colorResource(if (value == "请选择") R.color.color_A9A9A9 else R.color.color_000000),
                fontWeight = if (value == "请选择") FontWeight.Normal else FontWeight.Bold,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                icon = "\uEAC3",
                fontSize = 14f,
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.color_000000)
            )
        }

    }
    // The divider is emitted as a sibling after the Row, so it lies outside the clickable area. It
    // sits below the row only when the caller stacks children vertically.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
