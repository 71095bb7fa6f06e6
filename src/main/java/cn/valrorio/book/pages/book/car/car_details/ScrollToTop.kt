/*
 * Suspends while animating the main list back to its first item.
 */
package cn.valrorio.book.pages.book.car.car_details

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(mainListState: LazyListState) {
    mainListState.animateScrollToItem(0)
}
