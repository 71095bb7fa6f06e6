/*
 * Fades the panel alpha to zero and suspends until the animation finishes.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animatePanelAlphaToZero(panelAlpha: Animatable<Float, AnimationVector1D>) {
    // The tween runs for 180 ms with no delay and fast-out-slow-in easing, matching the scale and
    // translation tweens.
    panelAlpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(180, 0, FastOutSlowInEasing)
    )
}
