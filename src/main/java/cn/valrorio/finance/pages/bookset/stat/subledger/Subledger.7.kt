package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData

@Composable
private fun SubledgerTableHeader() {
    // The four cells have fixed widths (60 + 75 + 75 + 100 = 310dp), and SpaceBetween spreads
    // whatever width is left between them. The 45dp height minus 7.5dp top and bottom padding
    // leaves 30dp for the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 7.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The date/subject column is start-aligned, while the amount columns default to
        // end-aligned so their digits line up on the right.
        HeaderCell("日期/科目", Modifier.width(60.dp), alignEnd = false)
        HeaderCell("借方", Modifier.width(75.dp))
        HeaderCell("贷方", Modifier.width(75.dp))
        HeaderCell("方向/余额", Modifier.width(100.dp))
    }
}

@Composable
private fun HeaderCell(
    text: String,
    modifier: Modifier,
    alignEnd: Boolean = true
) {
    Row(
        modifier = modifier,
        horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading)
}

// Box that swaps its background while pressed; falls back to the shared pressed color.
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The same remembered source is passed to clickable, so isPressed follows that click target
    // and survives recomposition.
    val interactionSource = androidx.compose.runtime.remember {
        MutableInteractionSource()
    }
    val isPressed by interactionSource.collectIsPressedAsState()

    val pressedColor = pressedBackground ?: colorResource(R.color.color_pressed)

    // Press feedback comes only from this background swap, because indication = null turns off the
    // default ripple.
    Box(modifier = modifier
        .background(if (isPressed) pressedColor else normalBackground)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )) {
        content()
    }
}

/**
 * Children that asMap cannot read are skipped by mapNotNull rather than failing the whole item.
 */
private fun Map<String, Any>.toSubledgerItemData(): SubledgerItemData {
    return SubledgerItemData(
        asString(this["code"]),
        asString(this["subject"]),
        asList(this["children"])
            .mapNotNull { asMap(it)?.toSubledgerChildItemData() },
    )
}
