package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// Bar showing the selected person in a horizontally scrollable chip, with a delete control on the right.
// Both the chip and the delete control call onRemove.
@Composable
private fun BatterySelectedPersonBar(
    person: BatteryPerson,
    selectedScrollState: ScrollState,
    onRemove: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the scrolling chip area only the width left after the fixed 45dp delete
        // box, so a long name scrolls instead of pushing the delete control out of the row.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(selectedScrollState)
                .padding(start = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 22dp chip inside the 30dp bar leaves 4dp above and below.
            Row(
                modifier = Modifier
                    .height(22.dp)
                    .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
                    .padding(horizontal = 10.dp)
                    .clickable(onClick = onRemove),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = person.name,
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    color = colorResource(R.color.color_000000),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                androidx.compose.foundation.Image(
                    painter = painterResource(R.drawable.close),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(9.dp)
                )
            }
            // The trailing 30dp gap lets the chip scroll fully clear of the right edge, next to
            // the delete control.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // The clickable comes after the 15dp end padding, so the tap area is the inner 45 - 15 =
        // 30dp, not the full box width.
        Box(
            modifier = Modifier
                .width(45.dp)
                .fillMaxHeight()
                .padding(end = 15.dp)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            androidx.compose.foundation.Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}
