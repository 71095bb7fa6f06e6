/*
 * Turns horizontal drags on the drawer into a close gesture: while the drawer is shown, movement
 * builds a non-positive offset that is mirrored into closeDragOffsetPx, and on drag end or cancel
 * that offset and the shared state are passed to finishCloseDrag with a decision whether to close.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal class DrawerDragHandler(
    private val drawerWidthPx: State<Float>,
    private val drawerScope: CoroutineScope,
    private val closeDragOffsetPx: MutableFloatState,
    private val drawerTranslate: Animatable<Float, AnimationVector1D>,
    private val onShowDrawerChange: (Boolean) -> Unit,
    private val isClosingByGesture: MutableState<Boolean>,
    private val showDrawer: Boolean
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // 使用手势回调累计水平拖动偏移量
        var dragOffsetPx = 0f
        // On end the drawer closes only past a quarter of its width to the left: with a 400 px
        // width the limit is -100, so -120 closes and -80 does not; cancel never closes.
        detectHorizontalDragGestures(
            onDragStart = { dragOffsetPx = 0f },
            onDragEnd = {
                val shouldClose = dragOffsetPx < -drawerWidthPx.value / 4f
                finishCloseDrag(
                    drawerScope, closeDragOffsetPx, drawerTranslate,
                    onShowDrawerChange, isClosingByGesture,
                    drawerWidthPx, dragOffsetPx, shouldCloseDrawer = shouldClose
                )
            },
            onDragCancel = {
                finishCloseDrag(
                    drawerScope, closeDragOffsetPx, drawerTranslate,
                    onShowDrawerChange, isClosingByGesture,
                    drawerWidthPx, dragOffsetPx, shouldCloseDrawer = false
                )
            },
            onHorizontalDrag = { _, dragAmount ->
                if (showDrawer) {
                    // Clamped at zero so rightward drags never make it positive: -30 then +50
                    // gives 0.
                    dragOffsetPx = (dragOffsetPx + dragAmount).coerceAtMost(0f)
                    closeDragOffsetPx.floatValue = dragOffsetPx
                }
            }
        )
    }
}
