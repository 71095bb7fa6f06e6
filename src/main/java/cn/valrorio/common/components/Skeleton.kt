/*
 * Draws a rounded grey placeholder with a highlight band that sweeps across it over and over. One
 * infinite transition moves progress from -1 to 2 in each durationMillis with linear easing, then
 * restarts. The gradient's start and end x are derived from progress. An explicit width or height
 * is added only when it is not Dp.Unspecified, and it comes after the caller's modifier.
 */
package cn.valrorio.common.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 加载占位块：圆角灰块上循环扫过一道高光。width/height 未指定时由 modifier 决定尺寸。
 */
@Composable
fun Skeleton(
    modifier: Modifier = Modifier,
    width: Dp = Dp.Unspecified,
    height: Dp = Dp.Unspecified,
    radius: Dp = 2.dp,
    durationMillis: Int = 1200,
) {
    val transition = rememberInfiniteTransition(label = "skeleton")
    // The band is 600 px wide and centred at progress × 600. At -1 it spans -900 to -300, at 0.5
    // it spans 0 to 600, and at 2 it spans 900 to 1500. So on a box up to 900 px wide, each cycle
    // starts and ends with no visible highlight.
    val progress by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(durationMillis, easing = LinearEasing), RepeatMode.Restart),
        label = "skeletonShimmer"
    )
    val base = Color(0xFFEEEEEE)
    val highlight = Color(0xFFF8F8F8)
    // The caller's modifier comes first, so a width or height it already fixes takes precedence
    // over the width and height arguments.
    Box(
        modifier
            .then(if (width != Dp.Unspecified) Modifier.width(width) else Modifier)
            .then(if (height != Dp.Unspecified) Modifier.height(height) else Modifier)
            .clip(RoundedCornerShape(radius))
            .background(
                Brush.linearGradient(
                    colors = listOf(base, highlight, base),
                    start = androidx.compose.ui.geometry.Offset(progress * 600f - 300f, 0f),
                    end = androidx.compose.ui.geometry.Offset(progress * 600f + 300f, 0f)
                )
            )
    )
}
