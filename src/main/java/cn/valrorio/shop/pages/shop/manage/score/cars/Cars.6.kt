package cn.valrorio.shop.pages.shop.manage.score.cars

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

/**
 * The width is taken as dp. The height is fixed at 35dp.
 */
@Composable
private fun FilterButton(text: String, width: Float, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .width(width.dp)
            .height(35.dp)
            .clickable { onClick.invoke() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = displayService.getFontSize(13F).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        // The arrow is tinted with the text color so the two match.
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(colorResource(id = R.color.color_333333))
        )
    }
}

@Composable
private fun SelectedTag(item: ScoreSelectedItem, onClick: () -> Unit) {
    // Modifier order matters here. The first start padding sits outside the clip, background and
    // click area, so it spaces tags apart. The last padding sits inside them, so the white,
    // clickable area includes the text inset.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable { onClick.invoke() }
            .padding(start = 10.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the values before the last one get a 5dp end gap. The close icon adds its own 5dp
        // start padding, so every gap stays the same. An empty list shows just the icon.
        item.value.forEachIndexed { index, value ->
            Text(
                text = value,
                modifier = Modifier.padding(end = if (index != item.value.lastIndex) 5.dp else 0.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(11F).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
        Image(
            painter = painterResource(id = R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}
