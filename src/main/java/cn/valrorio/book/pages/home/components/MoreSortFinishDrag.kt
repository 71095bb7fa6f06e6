/*
 * Packages the coroutine scope, the drag state holders and the book id holder as a () -> Unit, so
 * ending a drag can be wired as a plain callback.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.BookMenuItemData
import kotlinx.coroutines.CoroutineScope

private class MoreSortFinishDrag(
    private val scope: CoroutineScope,
    private val draggedItemKey: MutableState<String>,
    private val draggedStartIndex: MutableState<Int>,
    private val draggedTargetIndex: MutableState<Int>,
    private val dragOffset: MutableFloatState,
    private val previewSortList: MutableState<List<BookMenuItemData>>,
    private val sortList: MutableState<List<BookMenuItemData>>,
    private val sortScopeBookId: MutableState<Long>
) : () -> Unit {
    /**
     * invoke is not suspending, so finishDrag receives the scope for any suspending work it needs,
     * and it reads sortScopeBookId through its holder, so the book current at call time is used.
     */
    override fun invoke() {
        finishDrag(
            scope,
            draggedItemKey,
            draggedStartIndex,
            draggedTargetIndex,
            dragOffset,
            previewSortList,
            sortList,
            sortScopeBookId
        )
    }
}
