/*
 * Slides the panel vertically to a caller-given hidden offset and suspends until the move ends.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animatePanelTranslationYTo(
    panelTranslationY: Animatable<Float, AnimationVector1D>,
    hiddenTranslationY: Float
) {
    // The caller supplies the target offset, so its sign and size set the exit direction; the
    // tween lasts 180 ms.
    panelTranslationY.animateTo(
        targetValue = hiddenTranslationY,
        animationSpec = tween(180, 0, FastOutSlowInEasing)
    )
}
