/*
 * Builds the drag-move callback: the lambda forwards each vertical delta to dragBy, together with
 * the captured row height and drag state holders.
 */
package cn.valrorio.book.pages.book.common.book_sort

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun dragByAction(
  dragPointerYInWindow: MutableFloatState,
  rowHeightPx: Float,
  draggedItemKey: MutableState<String?>,
  sortList: MutableState<List<BooksSortItem>>,
  draggedStartIndex: MutableState<Int>,
  dragOffset: MutableFloatState,
  draggedTargetIndex: MutableState<Int>,
  previewSortList: MutableState<List<BooksSortItem>?>,
): (Float) -> Unit {
  // rowHeightPx is fixed when this lambda is built, so a changed row height needs a new lambda,
  // while the state holders stay live.
  return { deltaY ->
    dragBy(
      dragPointerYInWindow = dragPointerYInWindow,
      rowHeightPx = rowHeightPx,
      draggedItemKey = draggedItemKey,
      sortList = sortList,
      draggedStartIndex = draggedStartIndex,
      dragOffset = dragOffset,
      draggedTargetIndex = draggedTargetIndex,
      previewSortList = previewSortList,
      deltaY = deltaY,
    )
  }
}
