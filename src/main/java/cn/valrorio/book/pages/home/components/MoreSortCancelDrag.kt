/*
 * Holds the drag state for the sort list in an object that is also a () -> Unit, so cancelling a
 * drag can be passed anywhere a plain callback is expected.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookMenuItemData

private class MoreSortCancelDrag(
    private val sortList: MutableState<List<BookMenuItemData>>,
    private val previewSortList: MutableState<List<BookMenuItemData>>,
    private val draggedItemKey: MutableState<String>,
    private val draggedStartIndex: MutableState<Int>,
    private val draggedTargetIndex: MutableState<Int>,
    private val dragOffset: MutableFloatState
) : () -> Unit {
    /**
     * Passes the same state holders to cancelDrag on every call, so each cancel reads and writes
     * the live values rather than a snapshot taken at construction.
     */
    override fun invoke() {
        cancelDrag(
            sortList,
            previewSortList,
            draggedItemKey,
            draggedStartIndex,
            draggedTargetIndex,
            dragOffset
        )
    }
}
