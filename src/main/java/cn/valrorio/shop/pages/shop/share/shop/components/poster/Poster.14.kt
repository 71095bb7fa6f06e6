package cn.valrorio.shop.pages.shop.share.shop.components.poster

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
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

// 店铺介绍输入框的装饰：内容为空时显示提示文字
@Composable
fun PosterTextFieldDecoration(
    text: String,
    hintColor: Color,
    innerTextField: @Composable () -> Unit
) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The hint shows for empty or whitespace-only text, and the field is drawn after it so
            // typed text and the cursor sit on top of it in the same Box.
            if (text.isBlank()) {
                Text(
                    text = "填写店铺介绍...",
                    color = hintColor,
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
            innerTextField()
        }
    }

/**
 * 操作按钮组 - 按钮+文本组合
 */
@Composable
private fun PosterActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PosterActionButton(
            text = text,
            onClick = onClick,
            onLongClick = onLongClick
        )

        // The default "-" is drawn transparent rather than omitted, so groups without a hint keep
        // the same height and their buttons line up with groups that have one.
        Text(
            text = hint,
            modifier = Modifier.padding(top = 1.dp),
            color = if (hint == "-") Color.Transparent else colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(10f).sp
        )
    }
}

@Composable
private fun PosterActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    // One shape is shared by clip and border so the fill and the outline keep the same corners.
    val shape = RoundedCornerShape(4.dp)
    // The source is remembered and shared with the click modifier, so isPressed follows real
    // touches across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // 传入 onLongClick 时支持长按
    val clickModifier = if (onLongClick != null) {
        // The ripple is turned off because press feedback comes from the background colour swap
        // below.
        Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
            onLongClick = onLongClick
        )
    } else {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
    }

    // Clip comes before background so the fill is rounded, and the click modifier comes before
    // padding so the horizontal padding is also tappable.
    Row(
        modifier = modifier
            .height(23.dp)
            .clip(shape)
            .background(
                color = colorResource(
                    if (isPressed) R.color.color_pressed
                    else R.color.color_FFFFFF,
                )
            )
            .border(
                width = 0.5.dp, color = colorResource(R.color.color_DCDCDC),
                shape = shape
            )
            .then(clickModifier)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The row is fixed at 23dp, so longer labels are cut to one line with an ellipsis.
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
