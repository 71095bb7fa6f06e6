/*
 * Suspends while animating the lazy list back to its first item.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun LazyListState.scrollToTop() {
    this.animateScrollToItem(0)
}
