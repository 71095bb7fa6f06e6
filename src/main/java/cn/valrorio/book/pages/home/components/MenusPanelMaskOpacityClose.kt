/*
 * Fades the mask opacity to zero and suspends until the animation ends.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateMaskOpacityToZero(maskOpacity: Animatable<Float, AnimationVector1D>) {
    // The tween takes duration, delay and easing: 120 ms with no delay, shorter than the 180 ms
    // panel tweens.
    maskOpacity.animateTo(
        targetValue = 0f,
        animationSpec = tween(120, 0, FastOutSlowInEasing)
    )
}
