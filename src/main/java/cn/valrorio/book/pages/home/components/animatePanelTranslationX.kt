/*
 * Slides the panel horizontally back to zero offset, suspending the calling coroutine for the 220
 * ms tween.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animatePanelTranslationX(panelTranslationX: Animatable<Float, AnimationVector1D>) {
    // Shares the 220 ms duration and easing of the alpha, scale and vertical panel animations.
    panelTranslationX.animateTo(0f, animationSpec = tween(220, easing = FastOutSlowInEasing))
}
