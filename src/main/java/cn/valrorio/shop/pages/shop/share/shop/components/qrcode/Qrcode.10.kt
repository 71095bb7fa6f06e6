package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

// Decoration for the shop-introduction text field: shows a placeholder while the text is blank.
@Composable
private fun QrcodeIntroduceFieldDecoration(text: String, innerTextField: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxSize()
    ) {
        // Whitespace-only text also counts as blank and shows the placeholder.
        if (text.isBlank()) {
            Text(
                "填写店铺介绍...",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(14f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // Drawn after the placeholder, so the editable text sits on top of it.
        innerTextField()
    }
}

/**
 * Action button with a small hint line below it.
 */
@Composable
private fun QrcodeActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    Column(
        modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        QrcodeActionButton(text, onClick = onClick, onLongClick = onLongClick)
        // A hint of "-" is still laid out but drawn transparent, so the hint row keeps its height
        // and buttons with and without a hint stay aligned.
        Text(
            hint,
            Modifier.padding(top = 1.dp),
            color = if (hint == "-") Color.Transparent else colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(10f).sp,
        )
    }
}

@Composable
private fun QrcodeActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(4.dp)
    val interactionSource = remember { MutableInteractionSource() }
    // Indication is disabled below, so this pressed state is the only press feedback: it swaps the
    // background to the pressed colour.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Clipping before the background keeps the pressed colour inside the rounded corners.
    Row(
        modifier
            .height(23.dp)
            .clip(shape)
            .run {
                // Without a long-click handler plain clickable is used; otherwise
                // combinedClickable. Both branches share the same background and border.
                if (onLongClick == null) {
                    background(if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent)
                        .border(0.5.dp, colorResource(R.color.color_DCDCDC), shape)
                        .clickable(interactionSource, null, onClick = onClick)
                } else {
                    background(if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent)
                        .border(0.5.dp, colorResource(R.color.color_DCDCDC), shape)
                        .combinedClickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onLongClick = onLongClick,
                            onClick = onClick
                        )
                }
            }
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The button height is fixed at 23dp, so the label is one line and long text is cut with
        // an ellipsis.
        Text(
            text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
