/*
 * Wraps finishDrag as a no-argument () -> Unit that holds eleven sort and event states, so a
 * drag-end callback can invoke it without arguments. It works with the same state objects as
 * DragByHandler and DragAutoScroll. Among them is draggedItemKeyState, the key whose blank value
 * makes the auto-scroll loop return.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * Named arguments guard against swapping same-typed parameters. There are two list states, two Int
 * states, three Boolean states and two float states, and any of these swaps would still compile.
 */
internal fun finishDragHandler(draggedItemKeyState: MutableState<String>, movedState: MutableState<Boolean>, previewSortListState: MutableState<List<CommonSortItem>>, sortListState: MutableState<List<CommonSortItem>>, dragTargetIndexState: MutableState<Int>, dragStartIndexState: MutableState<Int>, retainEventState: MutableState<Boolean>, eventState: MutableState<String>, stickyEventState: MutableState<Boolean>, dragOffsetYState: MutableFloatState, dragPointerYInWindowState: MutableFloatState): () -> Unit = FinishDragHandler(
    draggedItemKeyState = draggedItemKeyState,
    movedState = movedState,
    previewSortListState = previewSortListState,
    sortListState = sortListState,
    dragTargetIndexState = dragTargetIndexState,
    dragStartIndexState = dragStartIndexState,
    retainEventState = retainEventState,
    eventState = eventState,
    stickyEventState = stickyEventState,
    dragOffsetYState = dragOffsetYState,
    dragPointerYInWindowState = dragPointerYInWindowState,
)

// Ends the current drag via finishDrag with the captured sort states.
internal class FinishDragHandler(
    private val draggedItemKeyState: MutableState<String>,
    private val movedState: MutableState<Boolean>,
    private val previewSortListState: MutableState<List<CommonSortItem>>,
    private val sortListState: MutableState<List<CommonSortItem>>,
    private val dragTargetIndexState: MutableState<Int>,
    private val dragStartIndexState: MutableState<Int>,
    private val retainEventState: MutableState<Boolean>,
    private val eventState: MutableState<String>,
    private val stickyEventState: MutableState<Boolean>,
    private val dragOffsetYState: MutableFloatState,
    private val dragPointerYInWindowState: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // The states themselves are passed rather than their values, so finishDrag sees whatever
        // the drag and auto-scroll steps last wrote.
        finishDrag(draggedItemKeyState, movedState, previewSortListState, sortListState, dragTargetIndexState, dragStartIndexState, retainEventState, eventState, stickyEventState, dragOffsetYState, dragPointerYInWindowState)
    }
}
