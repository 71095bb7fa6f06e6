/*
 * Suspends while animating the list to bring the given row index into view.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToRow(listState: LazyListState, rowIndex: Int) {
    listState.animateScrollToItem(rowIndex)
}
