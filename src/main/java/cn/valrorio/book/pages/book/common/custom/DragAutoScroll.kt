/*
 * Runs an edge auto-scroll loop for a drag-reorder list. About every 16 ms it reads the viewport's
 * top and bottom and the pointer Y, all in window coordinates, from shared float states. When the
 * pointer is inside an edge band, it scrolls the ScrollState and passes the pixels actually
 * scrolled to applyDragDelta, so the dragged row keeps pace with the content. The loop returns
 * only when draggedItemKeyState becomes blank, so whatever ends the drag must clear that key, or
 * the coroutine must be cancelled.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * Named arguments matter here because several parameters share a type: three float states for
 * positions, two list states and two Int states, so a positional mix-up would still compile.
 */
internal fun dragAutoScroll(edgeScrollDistancePx: Float, edgeScrollMaxStepPx: Float, scrollState: ScrollState, draggedItemKeyState: MutableState<String>, viewportTopInWindowState: MutableFloatState, viewportBottomInWindowState: MutableFloatState, dragPointerYInWindowState: MutableFloatState, rowHeightPx: Float, sortListState: MutableState<List<CommonSortItem>>, dragStartIndexState: MutableState<Int>, dragOffsetYState: MutableFloatState, dragTargetIndexState: MutableState<Int>, previewSortListState: MutableState<List<CommonSortItem>>, movedState: MutableState<Boolean>): DragAutoScroll = DragAutoScroll(
    edgeScrollDistancePx = edgeScrollDistancePx,
    edgeScrollMaxStepPx = edgeScrollMaxStepPx,
    scrollState = scrollState,
    draggedItemKeyState = draggedItemKeyState,
    viewportTopInWindowState = viewportTopInWindowState,
    viewportBottomInWindowState = viewportBottomInWindowState,
    dragPointerYInWindowState = dragPointerYInWindowState,
    rowHeightPx = rowHeightPx,
    sortListState = sortListState,
    dragStartIndexState = dragStartIndexState,
    dragOffsetYState = dragOffsetYState,
    dragTargetIndexState = dragTargetIndexState,
    previewSortListState = previewSortListState,
    movedState = movedState,
)

// While an item is dragged near the top or bottom edge of the viewport, scrolls the list
// (faster the closer the pointer is to the edge) and moves the dragged item by the scrolled amount.
internal class DragAutoScroll(
    private val edgeScrollDistancePx: Float,
    private val edgeScrollMaxStepPx: Float,
    private val scrollState: ScrollState,
    private val draggedItemKeyState: MutableState<String>,
    private val viewportTopInWindowState: MutableFloatState,
    private val viewportBottomInWindowState: MutableFloatState,
    private val dragPointerYInWindowState: MutableFloatState,
    private val rowHeightPx: Float,
    private val sortListState: MutableState<List<CommonSortItem>>,
    private val dragStartIndexState: MutableState<Int>,
    private val dragOffsetYState: MutableFloatState,
    private val dragTargetIndexState: MutableState<Int>,
    private val previewSortListState: MutableState<List<CommonSortItem>>,
    private val movedState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both scrollBy and delay suspend, so cancelling the coroutine also ends this loop.
        while (true) {
            if (draggedItemKeyState.value.isBlank()) {
                return
            }
            val top = viewportTopInWindowState.floatValue
            val bottom = viewportBottomInWindowState.floatValue
            val pointerY = dragPointerYInWindowState.floatValue
            var step = 0f
            // No step is taken when the viewport has no height (top at or below bottom) or the
            // pointer Y is 0 or less.
            if (!(top >= bottom) && !(pointerY <= 0f)) {
                if (pointerY < top + edgeScrollDistancePx) {
                    // Example: with a 100 px band, a 20 px maximum step, top at 0 and the pointer
                    // at 25, the ratio is (100 - 25) / 100 = 0.75 and the step is -15. A pointer
                    // above the top clamps the ratio to 1.
                    val ratio = ((top + edgeScrollDistancePx - pointerY) / edgeScrollDistancePx).coerceIn(0f, 1f)
                    step = -edgeScrollMaxStepPx * ratio
                } else if (pointerY > bottom - edgeScrollDistancePx) {
                    // Example: with bottom at 1000 and the pointer at 960, the ratio is (960 -
                    // 900) / 100 = 0.6 and the step is +12.
                    val ratio = ((pointerY - (bottom - edgeScrollDistancePx)) / edgeScrollDistancePx).coerceIn(0f, 1f)
                    step = edgeScrollMaxStepPx * ratio
                }
            }
            // Steps of 0.1 px or less are ignored, which also covers the zero step outside the
            // bands.
            if (abs(step) > 0.1f) {
                // scrollBy returns the distance actually consumed. This is less than the step near
                // either scroll limit and 0 at the limit.
                val consumed = scrollState.scrollBy(step)
                if (abs(consumed) > 0.1f) {
                    // Moving the row by the consumed amount rather than the step keeps it under
                    // the pointer when scrolling is clamped.
                    applyDragDelta(rowHeightPx, draggedItemKeyState, sortListState, dragStartIndexState, dragOffsetYState, dragTargetIndexState, previewSortListState, movedState, consumed)
                }
            }
            // 16 ms is roughly one frame at 60 Hz.
            delay(16L)
        }
    }
}
