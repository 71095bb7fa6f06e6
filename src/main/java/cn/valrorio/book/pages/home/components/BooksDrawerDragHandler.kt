/*
 * Lets the user close the drawer with a leftward swipe. Each drag adds up a non-positive offset
 * and writes it into the shared close-drag state. On release, that offset and a close decision go
 * to finishCloseDrag; on cancel, the decision is false. showDrawer is fixed when the handler is
 * built, so drag deltas only apply if the drawer was shown then.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope

internal class BooksDrawerDragHandler(
    private val drawerWidthPxDelegate: State<Float>,
    private val coroutineScope: CoroutineScope,
    private val closeDragOffsetPxDelegate: MutableFloatState,
    private val drawerTranslate: Animatable<Float, AnimationVector1D>,
    private val onShowDrawerChange: (Boolean) -> Unit,
    private val onDragXChange: (Float) -> Unit,
    private val onIsDraggingChange: (Boolean) -> Unit,
    private val isClosingByGestureDelegate: MutableState<Boolean>,
    private val showDrawer: Boolean
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reset at every drag start, so one gesture's offset never carries into the next.
        var dragX = 0f
        // On release, the drawer closes only when the offset goes past a quarter of the drawer
        // width: with a 320 px drawer, -90 closes and -70 does not.
        detectHorizontalDragGestures(
            onDragStart = {
                dragX = 0f
            },
            onDragEnd = {
                finishCloseDrag(
                    coroutineScope,
                    closeDragOffsetPxDelegate,
                    drawerTranslate,
                    onShowDrawerChange,
                    onDragXChange,
                    onIsDraggingChange,
                    isClosingByGestureDelegate,
                    drawerWidthPxDelegate,
                    dragX,
                    dragX < -(getDrawerWidthPx(drawerWidthPxDelegate) / 4f)
                )
            },
            onDragCancel = {
                finishCloseDrag(
                    coroutineScope,
                    closeDragOffsetPxDelegate,
                    drawerTranslate,
                    onShowDrawerChange,
                    onDragXChange,
                    onIsDraggingChange,
                    isClosingByGestureDelegate,
                    drawerWidthPxDelegate,
                    dragX,
                    false
                )
            },
            onHorizontalDrag = { _, dragAmount ->
                if (showDrawer) {
                    // Clamped at 0, so moving right can only undo a leftward drag: -30 then +50
                    // gives 0, not 20.
                    dragX = (dragX + dragAmount).coerceAtMost(0f)
                    setCloseDragOffsetPx(closeDragOffsetPxDelegate, dragX)
                }
            }
        )
    }
}
