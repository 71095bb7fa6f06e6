/*
 * Places the QR code on first use and keeps it inside the camera area. Clamping runs on every
 * call, so a changed layout pulls an existing position back into range.
 */
package cn.valrorio.shop.pages.shop.share.modify.takephoto

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun syncCodePosition(
    layout: ShareModifyTakephotoLayout,
    codePositionReady: MutableState<Boolean>,
    codeX: MutableFloatState,
    codeY: MutableFloatState
) {
    val ready = readCodePositionReady(codePositionReady)
    if (!ready) {
        // The first placement centers horizontally and never goes below 2. For example, a 400 dp
        // wide camera gives (400 - 80) / 2 = 160.
        writeCodeX(codeX, (((layout.cameraWidthDp - 80f) / 2f).coerceAtLeast(2f)))
        writeCodeY(codeY, ((layout.cameraHeightDp - 80f - 100f).coerceAtLeast(2f)))
        writeCodePositionReady(codePositionReady, true)
    }
    writeCodeX(codeX, clampCodeX(codeX.value, layout))
    writeCodeY(codeY, clampCodeY(codeY.value, layout))
}
