/*
 * Moves the qrcode overlay while the user drags: each pixel delta is turned into dp, added to the
 * stored position, then clamped to the layout.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.editphoto

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal suspend fun PointerInputScope.dragCodeOnPointer(
    density: Density,
    layout: PosterEditLayout,
    codeX: MutableFloatState,
    codeY: MutableFloatState,
) {
    detectDragGestures { _, dragAmount ->
        val dxDp = dragAmount.x / density.density
        val dyDp = dragAmount.y / density.density
        codeX.writeCodeX(clampCodeX(codeX = codeX.readCodeX() + dxDp, layout = layout))
        codeY.writeCodeY(clampCodeY(codeY = codeY.readCodeY() + dyDp, layout = layout))
    }
}
