package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Tappable label with a down arrow at a fixed 35dp height. The clip comes before clickablePressed
 * so the press feedback stays inside pressedShape; the default 0dp corners make it a plain
 * rectangle. Padding is applied last, so the content padding still counts as part of the tap
 * target.
 */
@Composable
private fun StockFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    contentStartPadding: Dp = 0.dp,
    contentEndPadding: Dp = 0.dp,
    pressedShape: RoundedCornerShape = RoundedCornerShape(0.dp),
    onClick: () -> Unit,
) {
    //全部 下拉
    Row(
        modifier = modifier
            .height(35.dp)
            .clip(pressedShape)
            .clickablePressed(
                color = Color.Transparent,
                shape = pressedShape,
                onClick = onClick
            )
            .padding(start = contentStartPadding, end = contentEndPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        //标题
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
        //下拉箭头
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(
                color = colorResource(id = R.color.color_333333)
            )
        )
    }
}

/**
 * Date picker box at 30dp high. Background, border and press shape all use 4dp corners and should
 * change together, or the press highlight will not match the outline. The text takes weight(1f) on
 * a single line with ellipsis, so a long date shortens instead of pushing the arrow, with its
 * 7.5dp end padding, out of the box.
 */
@Composable
private fun StockDateBox(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    //日期选择
    Row(
        modifier = modifier
            .height(30.dp)
            .background(
                color = colorResource(id = R.color.color_FFFFFF),
                shape = RoundedCornerShape(4.dp)
            )
            .border(
                width = 0.5.dp,
                color = colorResource(id = R.color.color_F0F0F0),
                shape = RoundedCornerShape(4.dp)
            )
            .clickablePressed(
                color = Color.Transparent,
                shape = RoundedCornerShape(4.dp),
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        //标题
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        //下拉箭头
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 7.5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(
                color = colorResource(id = R.color.color_333333)
            )
        )
    }
}
