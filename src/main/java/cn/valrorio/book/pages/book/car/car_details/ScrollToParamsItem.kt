/*
 * Scrolls the main list with animation, either back to the top or to the params item.
 */
package cn.valrorio.book.pages.book.car.car_details

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToParamsItem(index: Int, mainListState: LazyListState, paramsItemIndex: Int) {
    // For example, index 0 animates to item 0, while index 2 animates to paramsItemIndex.
    if (index == 0) {
        mainListState.animateScrollToItem(0)
        return
    }
    mainListState.animateScrollToItem(paramsItemIndex)
}
