package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Statistics card: a fixed-height clickable column with a tinted title strip on top
// and a bordered value strip below it.
@Composable
private fun CreateStatisticsCard(
    item: CreateStatisticsItem,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The two strips inside are 18 dp and 26 dp tall, which fills this 44 dp height exactly, so
    // changing either one means changing this too. Clickable sits on the column, so taps on either
    // strip call onClick.
    Column(
        modifier = modifier
            .height(44.dp)
            .clickable(onClick = onClick),
    ) {
        // Only the top corners are rounded, so that together with the value strip below the card
        // reads as one rounded shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(18.dp)
                .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                .background(item.color),
            contentAlignment = Alignment.Center,
        ) {
            // Titles longer than the strip's width are cut to one line with an ellipsis.
            Text(
                text = item.title,
                color = colorResource(id = R.color.color_FFFFFF),
                fontSize = getDisplayService().getFontSize(11f).sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // Border and white fill share the same bottom-only corner shape, so the outline follows
        // the fill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .border(
                    width = 0.5.dp,
                    color = colorResource(id = R.color.color_DCDCDC),
                    shape = RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp),
                )
                .background(
                    color = colorResource(id = R.color.color_FFFFFF),
                    shape = RoundedCornerShape(bottomEnd = 4.dp, bottomStart = 4.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The cut-off is nine characters: a 9-character value gets size 16, a 10-character
            // value gets 14.
            Text(
                text = item.value,
                color = item.color,
                // Long values get a smaller font so they fit on one line
                fontSize = getDisplayService().getFontSize(if (item.value.length > 9) 14f else 16f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
