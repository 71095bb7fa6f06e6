package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService
import kotlin.text.isBlank

/**
 * The badge is 30dp square, whether it is the animated one or the still one.
 */
private const val RESEARCH_ONSALE_GIF_SIZE = 30
/**
 * This is also the font size of the tip line.
 */
private const val RESEARCH_ONSALE_GIF_TEXT_SIZE = 10f
private const val RESEARCH_PRICE_TITLE_FONT_SIZE = 15f

@Composable
private fun SimplePriceRow(
    title: String,
    titleTip: String = "",
    tip: String,
    value: String,
    cursor: Boolean,
    canEdit: Boolean,
    showDivider: Boolean,
    showWholesaleBadge: Boolean = false,
    wholesalePublished: Boolean = false,
    onValueTap: () -> Unit,
    onReadonlyTap: () -> Unit,
) {
    // The fixed heights add up: 51dp Box plus 1dp divider row gives 52dp. Without a divider, the
    // last 1dp stays blank white.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(51.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clickable(
                        onClick = remember(canEdit, onValueTap, onReadonlyTap) {
                            { if (canEdit) onValueTap() else onReadonlyTap() }
                        },
                    )
                    .padding(start = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the title group all width left over after PriceValueField, which
                // keeps the value at the end. A long title is cut to one line with an ellipsis.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = title,
                        color = colorResource(id = R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(RESEARCH_PRICE_TITLE_FONT_SIZE).sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = getDisplayService().getFontSize(16f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // A whitespace-only titleTip counts as blank and is not shown.
                    if (!titleTip.isBlank()) {
                        Text(
                            text = titleTip,
                            modifier = Modifier.padding(start = 7.5.dp),
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(10f).sp,
                            lineHeight = getDisplayService().getFontSize(11f).sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                PriceValueField(
                    value = value,
                    cursor = cursor,
                )
            }
            // The badge sits in the Box over the row, centred across the full width, so it never
            // shifts the title or the value field.
            if (showWholesaleBadge) {
                if (wholesalePublished) {
                    GifResourceImage(
                        resId = R.drawable.wholesale_gif,
                        modifier = Modifier
                            .size(RESEARCH_ONSALE_GIF_SIZE.dp)
                            .align(Alignment.Center),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Image(
                        painter = painterResource(id = R.drawable.unpublish),
                        contentDescription = null,
                        modifier = Modifier
                            .size(RESEARCH_ONSALE_GIF_SIZE.dp)
                            .align(Alignment.Center),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // This is drawn after the row, so it lies over the row's bottom edge. The Box is 51dp
            // and the row 50dp, so only 1dp of it is outside the row.
            Text(
                text = tip,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 15.dp, bottom = 2.dp),
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(RESEARCH_ONSALE_GIF_TEXT_SIZE).sp,
                lineHeight = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
        if (showDivider) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .padding(start = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = colorResource(id = R.color.color_DCDCDC),
                )
            }
        }
    }
}
