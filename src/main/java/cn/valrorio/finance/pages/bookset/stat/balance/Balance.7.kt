package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

/** 筛选标签：文字加可隐藏的下拉箭头 */
@Composable
private fun FilterLabel(text: String, showArrow: Boolean, isLeftEdge: Boolean = false, onClick: () -> Unit) {
    // Only the left-edge label uses a left-anchored press effect with no glow, so its press shows
    // on the right side only. Other labels use the centered PressableBox.
    if (isLeftEdge) {
        Box(
            modifier = Modifier
                .width(90.dp)
                .height(30.dp)
                .pressEffectClickable(
                    position = PressPosition.Left,
                    pressSides = setOf(PressSide.Right),
                    rippleRadius = 10.dp,
                    glowColor = Color.Transparent,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Start arrangement lines the text up with the left edge instead of centering it in
            // the 90 dp box.
            FilterLabelContent(text, showArrow, Arrangement.Start)
        }
    } else {
        PressableBox(
            modifier = Modifier
                .width(90.dp)
                .height(30.dp),
            containerColor = Color.Transparent,
            onClick = onClick,
        ) {
            FilterLabelContent(text, showArrow, Arrangement.Center)
        }
    }
}

/**
 * Declared on BoxScope, so it is only used inside a label's Box. fillMaxSize then fills that fixed
 * 90×30 dp area.
 */
@Composable
private fun BoxScope.FilterLabelContent(
    text: String,
    showArrow: Boolean,
    horizontalArrangement: Arrangement.Horizontal,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passes a base size of 14 to displayService and uses the result as sp, so the text
        // follows the display's font scaling.
        val fontSize = displayService.getFontSize(14f).sp
        Text(
            text = text,
            fontSize = fontSize,
            color = colorResource(R.color.color_000000),
            maxLines = 1,
        )
        val imgResId = R.drawable.book_down
        val img = painterResource(imgResId)
        // The arrow keeps its space when hidden so the label width stays the same
        Image(
            painter = img,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(11.dp)
                .then(if (!showArrow) Modifier.background(Color.Transparent) else Modifier),
            contentScale = ContentScale.Fit,
            alpha = if (showArrow) 1f else 0f,
        )
    }
}

/** 带边框的日期按钮 */
@Composable
private fun DateButton(text: String, modifier: Modifier, onClick: () -> Unit) {
    // The clip comes before the border, so whatever is drawn after it stays inside the 4 dp
    // rounded outline.
    PressableBox(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
        containerColor = colorResource(R.color.color_FFFFFF),
        onClick = onClick,
    ) {
        val fontSize = displayService.getFontSize(14f).sp
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = text,
                fontSize = fontSize,
                color = colorResource(R.color.color_000000),
                maxLines = 1,
            )
            // Unlike FilterLabel, this arrow is always visible.
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 2.5.dp)
                    .size(11.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
