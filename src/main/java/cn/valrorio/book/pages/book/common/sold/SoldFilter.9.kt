package cn.valrorio.book.pages.book.common.sold

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.delay

// 已选条件标签：color_FFFFFF 底、3dp 圆角，文字最多一行并截断，右侧带关闭图标，点击触发 onClick。
@Composable
private fun SoldSelectedTag(text: String, onClick: () -> Unit) {
    // Inner padding sits after pressClickable, so the whole tag, padding included, is clickable
    // and tinted when pressed.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .widthIn(max = 260.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .pressClickable(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp), onClick)
            .padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}

// 下拉箭头：book_down 图标按 color_333333 着色。
@Composable
private fun FilterArrow(modifier: Modifier = Modifier, size: Dp = 10.dp) {
    Image(
        painter = painterResource(R.drawable.book_down),
        contentDescription = null,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
    )
}

// 按压态的点击：按下变色，点击后立即执行动作，并额外显示 100ms 点击反馈色。
@Composable
private fun Modifier.pressClickable(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(0.dp),
    onClick: () -> Unit
): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    var clickOverlay by remember { mutableStateOf(false) }

    // Keyed on clickOverlay, so the timer starts only when it turns true. A second tap within
    // 100ms leaves the key unchanged, so the color still clears 100ms after the first tap.
    LaunchedEffect(clickOverlay) {
        if (clickOverlay) {
            delay(100)
            clickOverlay = false
        }
    }

    // Clipping comes first so the pressed color stays inside the rounded shape.
    return this
        .clip(shape)
        .background(
            if (pressed || clickOverlay) colorResource(R.color.color_pressed) else normalColor,
            shape
        )
        .clickable(interactionSource = interactionSource, indication = null) {
            // Set before onClick, so the feedback color shows even when a quick tap releases
            // before the pressed state is drawn. onClick is never delayed by the 100ms.
            clickOverlay = true
            onClick()
        }
}
