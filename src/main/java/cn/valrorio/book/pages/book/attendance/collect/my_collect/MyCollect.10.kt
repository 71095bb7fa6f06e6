package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService

@Composable
private fun MyCollectArrowButton(symbol: String, onClick: () -> Unit) {
    // The clickable area is a fixed 40×50dp, much larger than the 13-unit icon.
    Row(
        modifier = Modifier
            .width(40.dp)
            .height(50.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(symbol = symbol, size = 13f, tint = colorResource(R.color.color_000000))
    }
}

// Emits the header row followed by a thin divider line, both in the caller's layout.
@Composable
private fun MyCollectTargetHeader(user: MyCollectTargetUser) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Padding comes before size, so the 15dp inset sits outside the 40dp circle and clip
            // and border apply only to the 40dp area. Swapping the order would shrink the avatar
            // to 10dp.
            Box(
                modifier = Modifier
                    .padding(start = 15.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // A radius of 20dp is half the 40dp box, so the thumbnail's own rounding matches
                // the circular clip.
                ImageThumb(
                    url = resolvePortrait(user.portraitUrl),
                    width = 40.dp,
                    height = 40.dp,
                    radius = 20.dp,
                    contentScale = ContentScale.Crop,
                )
            }

            // The name is kept to one ellipsized line so a long name cannot grow the fixed 60dp
            // row.
            Text(
                text = user.name,
                modifier = Modifier.padding(start = 15.dp),
                color = colorResource(R.color.color_454545),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // SpaceBetween in the outer row pins this label to the right edge, opposite the avatar and
        // name group.
        Text(
            text = "考勤统计",
            modifier = Modifier.padding(end = 15.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
    }

    // Uses the same 0.5dp width and colour as the avatar border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(R.color.color_DCDCDC)),
    )
}
