/*
 * Grows the panel scale value to its natural size of 1, suspending the caller until the 220 ms
 * tween ends.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animatePanelScale(panelScale: Animatable<Float, AnimationVector1D>) {
    // FastOutSlowInEasing moves quickly at first and settles gently onto the target.
    panelScale.animateTo(1f, animationSpec = tween(220, easing = FastOutSlowInEasing))
}
