package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * Price type label, then an optional suffix, then an arrow that is always shown. The click shape
 * rounds only the end corners.
 */
@Composable
private fun SoldPriceTypeButton(
    text: String,
    textColor: Color,
    textWeight: FontWeight,
    showSuffix: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .height(30.dp)
            .clickablePressed(
                color = Color.Transparent,
                shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                onClick = onClick
            )
            .padding(start = 10.dp, end = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = getDisplayService().getFontSize(13f).sp,
            fontWeight = textWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // Optional "profit" suffix after the price type label
        if (showSuffix) {
            Text(
                text = "的利润",
                modifier = Modifier.padding(start = 1.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        SoldFilterArrow(modifier = Modifier.padding(start = 5.dp))
    }
}

@Composable
private fun SoldPriceBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // isBlank, so text of only whitespace also counts as empty and shows the grey placeholder
    // instead.
    val isEmpty = text.isBlank()

    // Clipping comes before the border and the click handler, so both stay inside the same 3dp
    // rounded shape.
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(0.5.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(3.dp))
            .clickablePressed(
                color = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick
            )
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (isEmpty) "输入金额" else text,
            modifier = Modifier.weight(1f),
            color = colorResource(
                if (isEmpty) R.color.color_8B8B8B else R.color.color_000000
            ),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Text(
            text = "元",
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp
        )
    }
}

@Composable
private fun SoldRangeSeparator() {
    Text(
        text = "-",
        modifier = Modifier.padding(horizontal = 5.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(13f).sp
    )
}
