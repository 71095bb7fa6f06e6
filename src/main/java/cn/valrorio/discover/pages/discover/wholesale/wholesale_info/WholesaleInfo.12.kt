package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

// Bottom action bar of the wholesale info screen with its refresh and save buttons.
@Composable
private fun BottomActionBar(
    bottomSafe: Dp,
    onRefresh: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With a 34dp inset the bar is 88dp; 6dp top and 34dp bottom padding leave 48dp for the 42dp
    // buttons.
    val barHeight = 54.dp + bottomSafe
    val sideMargin = 15.dp
    val gap = 15.dp
    val btnItemHeight = 42.dp

    // Half of btnItemHeight, so each button ends in full semicircles.
    val itemShape = RoundedCornerShape(21.dp)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(barHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(
                top = 6.dp,
                bottom = when (bottomSafe > 0.dp) {
                    // Without an inset, 10dp keeps the buttons off the bottom edge.
                    true -> bottomSafe
                    false -> 10.dp
                }
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Padding comes before clip and background, so it acts as an outer margin and the two gap
        // / 2 halves add up to a 15dp space between the buttons.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = sideMargin, end = gap / 2f)
                .height(btnItemHeight)
                .clip(itemShape)
                .background(colorResource(R.color.color_F68B00))
                .clickable { onRefresh() },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Line height equals font size on both lines, so the stacked 9 and 16 texts take about
            // 25 scaled units and fit inside the button height.
            Text(
                text = "每天仅限刷新1次",
                color = colorResource(R.color.color_static_FFFFFF),
                fontSize = displayService.getFontSize(9f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(9f).sp
            )
            Text(
                text = "刷新",
                color = colorResource(R.color.color_static_FFFFFF),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(16f).sp
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = gap / 2f, end = sideMargin)
                .height(btnItemHeight)
                .clip(itemShape)
                .background(colorResource(R.color.color_C40000))
                .clickable { onSave() },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "保存",
                color = colorResource(R.color.color_static_FFFFFF),
                fontSize = displayService.getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
