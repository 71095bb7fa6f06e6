package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay

private fun searchTextChanged(
    onSearchTextChange: (String) -> Unit,
    newText: String
) {
    // The keyboard is hidden before the callback runs, on every text change.
    Uni.hideKeyboard()
    onSearchTextChange(newText)
}

private fun searchSubmitted(
    onSearch: (String) -> Unit,
    query: String
) {
    // The keyboard is hidden before the search callback receives the query.
    Uni.hideKeyboard()
    onSearch(query)
}

private fun stockTopBarFilterSelected(
    onSelectedFilterChange: (StockSelectedFilterItem) -> Unit,
    item: StockSelectedFilterItem
) {
    onSelectedFilterChange(item)
}

@Composable
private fun StockTopBarButton(
    text: String,
    modifier: Modifier = Modifier,
    contentStartPadding: Dp = 0.dp,
    contentEndPadding: Dp = 0.dp,
    pressedShape: RoundedCornerShape = RoundedCornerShape(0.dp),
    showPressEffect: Boolean = false,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var isTapPressing by remember { mutableStateOf(false) }
    // Keep the tap feedback visible briefly, then clear it
    LaunchedEffect(isTapPressing) {
        if (isTapPressing) {
            delay(100)
            isTapPressing = false
        }
    }
    // Highlight shows while the finger is down (isPressed) or for the 100 ms after a tap, so a
    // quick tap that ends before a frame still flashes; with showPressEffect false the background
    // stays transparent.
    val showPressed = showPressEffect && (isPressed || isTapPressing)
    val bgColor = if (showPressed) colorResource(R.color.color_pressed) else Color.Transparent
    // The flag is raised before onClick, so the flash starts even if the callback navigates or
    // changes state.
    val handleClick = {
        isTapPressing = true
        onClick()
    }
    // Base size 13 is passed through the display service, so the final sp depends on its scaling.
    val textSize = getDisplayService().getFontSize(13f).sp
    val downColorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
    // Clip and background share pressedShape so the pressed color fills the rounded outline;
    // indication is null because this custom background replaces the default ripple.
    Row(
        modifier = modifier
            .height(35.dp)
            .clip(pressedShape)
            .background(bgColor, pressedShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = handleClick
            )
            .padding(start = contentStartPadding, end = contentEndPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Single line without wrapping: long labels are cut at the edge, not ellipsized, keeping
        // the 35 dp height fixed.
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = textSize,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        )
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(10.dp),
            colorFilter = downColorFilter
        )
    }
}
