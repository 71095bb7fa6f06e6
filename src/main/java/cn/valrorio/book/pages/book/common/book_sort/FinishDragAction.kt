/*
 * Builds the drag-end callback: a no-argument lambda that calls finishDrag with the seven captured
 * drag state holders, including both the preview and the committed sort lists.
 */
package cn.valrorio.book.pages.book.common.book_sort

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun finishDragAction(
  draggedItemKey: MutableState<String?>,
  draggedStartIndex: MutableState<Int>,
  draggedTargetIndex: MutableState<Int>,
  dragOffset: MutableFloatState,
  dragPointerYInWindow: MutableFloatState,
  previewSortList: MutableState<List<BooksSortItem>?>,
  sortList: MutableState<List<BooksSortItem>>,
): () -> Unit {
  // Each call reads the holders' current values, so the lambda does not need rebuilding as the
  // drag state changes.
  return {
    finishDrag(
      draggedItemKey = draggedItemKey,
      draggedStartIndex = draggedStartIndex,
      draggedTargetIndex = draggedTargetIndex,
      dragOffset = dragOffset,
      dragPointerYInWindow = dragPointerYInWindow,
      previewSortList = previewSortList,
      sortList = sortList,
    )
  }
}
