package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

@Composable
private fun PriceValueField(
    value: String,
    showCursor: Boolean
) {
    // "-1" marks a price open to negotiation
    val displayValue = when {
        // A blank value is checked first and shows nothing. Only the exact string "-1" becomes the
        // negotiable label.
        value.isBlank() -> ""
        value == "-1" -> "面议"
        else -> value
    }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box is a fixed 75dp wide with content aligned to the end, so digits sit against the
        // cursor. A long value is cut with an ellipsis, never widened.
        Row(
            modifier = Modifier
                .width(75.dp)
                .height(35.dp)
                .background(
                    colorResource(R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = displayValue,
                color = colorResource(R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The cursor comes after the text, so it marks the end of the value.
            if (showCursor) {
                GifResourceImage(
                    resId = R.drawable.cursor,
                    modifier = Modifier
                        .padding(start = 2.dp)
                        .width(1.dp)
                        .height(16.dp)
                )
            }
        }

        // Alpha 0 hides the unit for "-1" but keeps its width, so the value box stays where it is
        // whether or not the price is negotiable.
        Text(
            text = "万元",
            modifier = Modifier
                .alpha(if (value == "-1") 0f else 1f)
                .padding(start = 7.5.dp, end = 15.dp),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun WholesaleDateRow(
    wholesaleDate: String,
    canEdit: Boolean,
    onTap: () -> Unit,
    onReadonlyTap: () -> Unit
) {
    val hasDate = wholesaleDate.isNotBlank()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable {
                // The row is tappable even when editing is off. Read-only taps go to their own
                // callback rather than being ignored.
                if (canEdit) onTap() else onReadonlyTap()
            }
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "批发期限",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Normal
        )
        // Pushes the date text and arrow icon to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        // normalizeWholesaleDate only runs on a non-blank date. A blank or whitespace-only date
        // shows the grey placeholder instead.
        Text(
            text = if (hasDate) "剩余${normalizeWholesaleDate(wholesaleDate)}" else "未上架全国批发",
            modifier = Modifier.padding(end = 10.dp),
            color = colorResource(
                if (hasDate) R.color.color_000000 else R.color.color_A9A9A9
            ),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = if (hasDate) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon("\uEAB5", fontSize = 12f, color = colorResource(R.color.color_8B8B8B))
    }
}
