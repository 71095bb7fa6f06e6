/*
 * Renders a full-width, 52dp tappable row with a fixed label on the left, and a bold count text
 * plus a trailing icon on the right, over a thin bottom divider. Press feedback comes from two
 * sources: the row's own touch state, or the caller's navigationPressed flag. Either one swaps the
 * white background for the pressed color. Tapping calls onTap. The count text is built by
 * countText from the two flags and the size of ids.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cars

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

@Composable
fun Cars(
    isBook: Boolean = true,
    isStock: Boolean = true,
    ids: List<Any> = emptyList(),
    modifier: Modifier = Modifier,
    navigationPressed: Boolean = false,
    onTap: () -> Unit = {},
) {
    // The source is remembered so press state survives recomposition and is shared with clickable
    // below. collectIsPressedAsState recomposes when a press starts or ends.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // indication = null removes the default ripple, so the background color change is the only
    // press feedback.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(
                color = colorResource(
                    if (isPressed || navigationPressed) R.color.color_pressed else R.color.color_FFFFFF
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onTap,
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label only the width left over, so it ellipsizes first while
            // the count and icon keep their full size.
            Text(
                text = "选择调价车辆",
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only ids.size is read, so element types are irrelevant; an empty list shows a
                // count of 0.
                Text(
                    text = countText(isBook, isStock, ids.size),
                    color = colorResource(R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                Icon(
                    symbol = "\uEAC3",
                    iconSize = 14f,
                    iconColor = colorResource(R.color.color_333333),
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }

        // Declared after the Row and aligned to the bottom, this 0.5dp strip draws on top as a
        // divider.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colorResource(R.color.color_DCDCDC))
        )
    }
}

/**
 * When neither flag is set, this falls back to the same word as the book-only case.
 */
private fun typeText(isBook: Boolean, isStock: Boolean): String {
    return when {
        isBook && isStock -> "库存"
        isBook -> "已售"
        isStock -> "在售"
        else -> "已售"
    }
}

/**
 * Example: isBook=true, isStock=false, count=3 gives "已售3辆", with String plus converting the Int
 * to text.
 */
private fun countText(isBook: Boolean, isStock: Boolean, count: Int): String {
    return typeText(isBook, isStock) + count + "辆"
}
