package cn.valrorio.book.pages.book.adjust_price.cars.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookBillItemService
import cn.valrorio.common.services.displayService

// Draws the tip icon only when stock is set and the tip is marked as shown.
@Composable
private fun BoxScope.TipIcon(item: Bill, stock: Boolean) {
    val tip = bookBillItemService.getTip(item)
    if (!stock || !tip.show) return
    (tip.icon as? Int)?.let {
        // An icon that is not an Int resource id draws nothing. The offset places it at a fixed
        // spot inside the enclosing Box, not relative to other content.
        Image(
            painter = painterResource(it),
            contentDescription = null,
            modifier = Modifier
                .offset(235.5.dp, 37.5.dp)
                .size(32.dp)
        )
    }
}


/**
 * Draws an icon before the price. iconWidth and iconHeight are in dp, so callers can size each
 * icon separately.
 */
@Composable
private fun MoneyWithIcon(
    icon: Int,
    text: String,
    colorRes: Int,
    iconWidth: Float,
    iconHeight: Float
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 3.dp)
                .size(iconWidth.dp, iconHeight.dp)
        )
        PriceText(text, colorRes, 14f)
    }

}


@Composable
private fun MoneyLabel(
    label: String,
    text: String,
    colorRes: Int
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge is filled with the same colour as the price text beside it.
        Box(Modifier
            .padding(end = 3.dp)
            .size(13.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colorResource(colorRes)),
            contentAlignment = Alignment.Center
        ) {
            // Only the first character of the label fits the 13dp badge. An empty label leaves the
            // badge blank.
            Text(
                text = label.take(1),
                fontSize = displayService.getFontSize(9f).sp,
                fontWeight = FontWeight.Bold,
                color = colorResource(R.color.color_FFFFFF)
            )
        }
        PriceText(text, colorRes, 14f)
    }
}


@Composable
private fun PriceText(
    text: String,
    colorRes: Int,
    fontSize: Float,
) {
    // Prices stay on one line and end in an ellipsis when too long.
    Text(
        text = text,
        fontSize = displayService.getFontSize(fontSize).sp,
        fontWeight = FontWeight.Bold,
        color = colorResource(colorRes),
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
}
