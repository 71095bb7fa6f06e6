/*
 * Moves the QR code overlay by dragging. Each drag event is consumed, converted from pixels to dp,
 * added to the stored offsets, and clamped to the layout before being written back.
 */
package cn.valrorio.shop.pages.shop.share.modify.takephoto

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class TakephotoDragHandler(
    private val density: Density,
    private val layout: ShareModifyTakephotoLayout,
    private val codeX: MutableFloatState,
    private val codeY: MutableFloatState
) {
    suspend fun invoke(scope: PointerInputScope) {
        scope.detectDragGestures { change, dragAmount ->
            change.consume()
            // Dividing by density turns pixels into dp. For example, a 30 px move at density 3
            // shifts codeX by 10.
            writeCodeX(codeX, clampCodeX(codeX.value + dragAmount.x / density.density, layout))
            writeCodeY(codeY, clampCodeY(codeY.value + dragAmount.y / density.density, layout))
        }
    }
}
