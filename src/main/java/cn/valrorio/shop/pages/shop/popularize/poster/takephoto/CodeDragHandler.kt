/*
 * Turns drag gestures on the code overlay into its dp position: each drag step is converted from
 * pixels, added to the current codeX and codeY, and then bounded by the layout through clampCodeX
 * and clampCodeY.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.takephoto

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class CodeDragHandler(
    private val density: Density,
    private val layout: PosterTakephotoLayout,
    private val codeX: MutableFloatState,
    private val codeY: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDrag = { _, offset ->
                // Drag amount arrives in pixels, the code position is kept in dp
                val dx = offset.x / density.density
                val dy = offset.y / density.density
                codeX.floatValue = (codeX.floatValue + dx).clampCodeX(layout)
                codeY.floatValue = (codeY.floatValue + dy).clampCodeY(layout)
            }
        )
    }
}
