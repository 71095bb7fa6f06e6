/*
 * Shrinks the panel scale to 0.90 and suspends until done.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animatePanelScaleTo09(panelScale: Animatable<Float, AnimationVector1D>) {
    // The target is 0.90 rather than zero, so the panel shrinks slightly over 180 ms instead of
    // collapsing.
    panelScale.animateTo(
        targetValue = 0.90f,
        animationSpec = tween(180, 0, FastOutSlowInEasing)
    )
}
