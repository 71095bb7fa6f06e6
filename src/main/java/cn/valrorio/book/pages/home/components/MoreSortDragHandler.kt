/*
 * Binds the row height and the drag state holders into a (Float) -> Unit object, so a drag gesture
 * can report movement with one argument while the rest of the state travels with the handler.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookMenuItemData

private class MoreSortDragHandler(
    private val rowHeightPx: Float,
    private val draggedItemKey: MutableState<String>,
    private val sortList: MutableState<List<BookMenuItemData>>,
    private val draggedStartIndex: MutableState<Int>,
    private val dragOffset: MutableFloatState,
    private val draggedTargetIndex: MutableState<Int>,
    private val previewSortList: MutableState<List<BookMenuItemData>>
) : (Float) -> Unit {
    /**
     * rowHeightPx is a plain Float fixed at construction, so a changed row height needs a new
     * handler, while the state holders always give onDrag their current values.
     */
    override fun invoke(draggedUnits: Float) {
        onDrag(
            rowHeightPx,
            draggedItemKey,
            sortList,
            draggedStartIndex,
            dragOffset,
            draggedTargetIndex,
            previewSortList,
            draggedUnits
        )
    }
}
