/*
 * Fades the mask opacity value to half strength, suspending the calling coroutine while the tween
 * runs.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun animateMaskOpacity(maskOpacity: Animatable<Float, AnimationVector1D>) {
    // Runs for 180 ms from whatever value the mask currently holds, which is shorter than the 220
    // ms panel tweens.
    maskOpacity.animateTo(0.5f, animationSpec = tween(180, easing = FastOutSlowInEasing))
}
