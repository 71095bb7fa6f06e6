/*
 * Brings the panel alpha value to full opacity, suspending the caller until the 220 ms tween ends.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animatePanelAlpha(panelAlpha: Animatable<Float, AnimationVector1D>) {
    // The duration stays 220 ms whatever the starting value, so a half-faded panel still takes the
    // full time.
    panelAlpha.animateTo(1f, animationSpec = tween(220, easing = FastOutSlowInEasing))
}
