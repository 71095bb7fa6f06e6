/*
 * Scrolls the given list back to its first item with animation.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.lazy.LazyListState

/** 列表滚动到顶部 */
private suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
