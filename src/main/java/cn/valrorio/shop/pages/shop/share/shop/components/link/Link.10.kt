package cn.valrorio.shop.pages.shop.share.shop.components.link

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

/**
 * A bordered action button with a one-line hint below it, centred horizontally.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LinkActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    buttonWidth: Dp? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // "-" marks an absent hint, but the hint is still laid out (in transparent colour), so the
    // group keeps the same height with or without a hint.
    val hasHint = hint != "-"

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LinkActionButton(
            text = text,
            buttonWidth = buttonWidth,
            onClick = onClick,
            onLongClick = onLongClick
        )
        Text(
            text = hint,
            modifier = Modifier.padding(top = 1.dp),
            color = if (hasHint) colorResource(R.color.color_A9A9A9) else Color.Transparent,
            fontSize = displayService.getFontSize(10f).sp,
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LinkActionButton(
    text: String,
    modifier: Modifier = Modifier,
    buttonWidth: Dp? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(4.dp)
    // One interaction source feeds both the click handler and the pressed state, so the pressed
    // background tracks real touches.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Order matters: clip comes before background so the pressed fill keeps the rounded corners,
    // and the click modifier comes before padding so the whole 23dp box is the touch target.
    Row(
        modifier = modifier
            .then(
                if (buttonWidth != null) {
                    // Without a width, the button wraps its text plus 6dp padding on each side.
                    Modifier.width(buttonWidth)
                } else {
                    Modifier
                }
            )
            .height(23.dp)
            .clip(shape)
            .background(if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent)
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = shape,
            )
            .then(
                if (onLongClick == null) {
                    // With indication set to null, the pressed background is the only touch
                    // feedback.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClick,
                    )
                } else {
                    // Long press is registered only when a handler is given.
                    Modifier.combinedClickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClick,
                        onLongClick = onLongClick,
                    )
                }
            )
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Font padding is turned off so the single line sits centred in the 23dp height.
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}
