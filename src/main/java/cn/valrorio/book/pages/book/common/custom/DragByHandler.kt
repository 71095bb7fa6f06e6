/*
 * Adapts dragBy into a plain (Float) -> Unit, so a drag gesture callback can pass each vertical
 * delta without holding the nine sort states itself. Each call forwards the same captured state
 * objects plus the delta, in dragBy's parameter order.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * The return type is the function type, so callers see no DragByHandler members. The states are
 * held by reference, so later writes to them are visible to every following call.
 */
internal fun dragByHandler(dragPointerYInWindowState: MutableFloatState, rowHeightPx: Float, draggedItemKeyState: MutableState<String>, sortListState: MutableState<List<CommonSortItem>>, dragStartIndexState: MutableState<Int>, dragOffsetYState: MutableFloatState, dragTargetIndexState: MutableState<Int>, previewSortListState: MutableState<List<CommonSortItem>>, movedState: MutableState<Boolean>): (Float) -> Unit = DragByHandler(
    dragPointerYInWindowState = dragPointerYInWindowState,
    rowHeightPx = rowHeightPx,
    draggedItemKeyState = draggedItemKeyState,
    sortListState = sortListState,
    dragStartIndexState = dragStartIndexState,
    dragOffsetYState = dragOffsetYState,
    dragTargetIndexState = dragTargetIndexState,
    previewSortListState = previewSortListState,
    movedState = movedState,
)

// Forwards a vertical drag delta to dragBy with the captured sort states.
internal class DragByHandler(
    private val dragPointerYInWindowState: MutableFloatState,
    private val rowHeightPx: Float,
    private val draggedItemKeyState: MutableState<String>,
    private val sortListState: MutableState<List<CommonSortItem>>,
    private val dragStartIndexState: MutableState<Int>,
    private val dragOffsetYState: MutableFloatState,
    private val dragTargetIndexState: MutableState<Int>,
    private val previewSortListState: MutableState<List<CommonSortItem>>,
    private val movedState: MutableState<Boolean>,
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        // Unlike the auto-scroll path, which calls applyDragDelta directly, this path also passes
        // dragPointerYInWindowState. The DragAutoScroll loop reads that state to choose its edge
        // step.
        dragBy(dragPointerYInWindowState, rowHeightPx, draggedItemKeyState, sortListState, dragStartIndexState, dragOffsetYState, dragTargetIndexState, previewSortListState, movedState, delta)
    }
}
