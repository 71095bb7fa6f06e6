/*
 * Moves the code by dragging. Each drag event adds the pointer delta, converted to dp, to the
 * position. clampCodeX and clampCodeY then limit it against the layout.
 */
package cn.valrorio.shop.pages.shop.share.modify.editphoto

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

private suspend fun PointerInputScope.dragEditphotoCode(
    density: Density,
    layout: ModifyEditphotoLayout,
    codeX: MutableFloatState,
    codeY: MutableFloatState,
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Drag amount is in pixels; the code position is kept in dp.
        setCodeX(codeX, clampCodeX(readCodeX(codeX) + dragAmount.x / density.density, layout))
        // With density 2, a 30 px drag moves codeY by 15 dp before clamping.
        setCodeY(codeY, clampCodeY(readCodeY(codeY) + dragAmount.y / density.density, layout))
    }
}
