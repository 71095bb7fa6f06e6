/*
 * Animates the list back to its first item, suspending until the scroll animation ends.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class ScrollToTopAction(
  private val listState: LazyListState,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    listState.animateScrollToItem(0)
  }
}
