/*
 * Builds a cancel callback: a no-argument lambda that calls cancelDrag with the seven captured
 * drag state holders. A gesture handler can then cancel a drag without carrying that state itself.
 */
package cn.valrorio.book.pages.book.common.book_sort

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun cancelDragAction(
  sortList: MutableState<List<BooksSortItem>>,
  previewSortList: MutableState<List<BooksSortItem>?>,
  draggedItemKey: MutableState<String?>,
  draggedStartIndex: MutableState<Int>,
  draggedTargetIndex: MutableState<Int>,
  dragOffset: MutableFloatState,
  dragPointerYInWindow: MutableFloatState,
): () -> Unit {
  // The lambda captures the holders, not their values, so each call acts on the current drag
  // state.
  return {
    cancelDrag(
      sortList = sortList,
      previewSortList = previewSortList,
      draggedItemKey = draggedItemKey,
      draggedStartIndex = draggedStartIndex,
      draggedTargetIndex = draggedTargetIndex,
      dragOffset = dragOffset,
      dragPointerYInWindow = dragPointerYInWindow,
    )
  }
}
