/*
 * Slides the panel vertically back to zero offset, suspending the calling coroutine for the 220 ms
 * tween.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animatePanelTranslationY(panelTranslationY: Animatable<Float, AnimationVector1D>) {
    // A newer animateTo on the same Animatable cancels this one, which then throws
    // CancellationException here.
    panelTranslationY.animateTo(0f, animationSpec = tween(220, easing = FastOutSlowInEasing))
}
