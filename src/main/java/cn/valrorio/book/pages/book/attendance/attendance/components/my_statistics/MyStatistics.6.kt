package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

/**
 * The bar's length depends on this height. Below 25dp the two dots alone exceed it.
 */
private const val TIMELINE_INDICATOR_HEIGHT_DP = 115f

// Vertical timeline marker: a dot, a connecting bar that fills the remaining height, and another dot.
@Composable
private fun MyStatisticsTimelineMarker(
    modifier: Modifier = Modifier
) {
    androidx.compose.foundation.layout.Column(
        modifier = modifier
            .width(30.dp)
            .height(TIMELINE_INDICATOR_HEIGHT_DP.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(12.5.dp)
                .clip(CircleShape)
                .background(colorResource(id = R.color.color_A9A9A9))
        )

        // Weight takes what the dots leave: 115 - 2×12.5 = 90dp. The padding comes before the
        // background, so the drawn bar is 80dp with a 5dp gap to each dot.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 5.dp)
                .width(2.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colorResource(id = R.color.color_DCDCDC))
        )

        Box(
            modifier = Modifier
                .size(12.5.dp)
                .clip(CircleShape)
                .background(colorResource(id = R.color.color_A9A9A9))
        )
    }
}
