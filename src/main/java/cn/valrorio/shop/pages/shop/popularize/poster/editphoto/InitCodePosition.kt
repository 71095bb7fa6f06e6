/*
 * Fits the stored qrcode position inside the image once the layout has a real size, then marks the
 * form initialized.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun initCodePosition(
    layout: PosterEditLayout,
    codeX: MutableFloatState,
    codeY: MutableFloatState,
    formInitialized: MutableState<Boolean>,
) {
    // Skips zero or negative sizes and leaves the flag unset, so a later call can retry.
    if (!(layout.imageWidthDp > 0f && layout.imageHeightDp > 0f)) return
    codeX.writeCodeX(clampCodeX(codeX = codeX.readCodeX(), layout = layout))
    codeY.writeCodeY(clampCodeY(codeY = codeY.readCodeY(), layout = layout))
    formInitialized.writeFormInitialized(true)
}
