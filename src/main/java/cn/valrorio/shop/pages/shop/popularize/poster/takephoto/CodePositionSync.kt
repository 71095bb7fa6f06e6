/*
 * Sets the code's starting position once and then clamps it to the layout on every call.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.takephoto

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal suspend fun syncCodePosition(
    layout: PosterTakephotoLayout,
    codePositionReady: MutableState<Boolean>,
    codeX: MutableFloatState,
    codeY: MutableFloatState
) {
    // First placement: centered horizontally, above the bottom edge of the camera area
    if (!codePositionReady.value) {
        // For example, a 360 dp wide camera area gives (360 - 80) / 2 = 140, while any area under
        // 84 dp wide falls back to 2.
        codeX.floatValue = ((layout.cameraWidthDp - 80f) / 2f).coerceAtLeast(2f)
        codeY.floatValue =
            (layout.cameraHeightDp - 80f - 100f).coerceAtLeast(2f)
        codePositionReady.value = true
    }
    codeX.floatValue = codeX.floatValue.clampCodeX(layout)
    codeY.floatValue = codeY.floatValue.clampCodeY(layout)
}
