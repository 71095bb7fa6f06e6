/*
 * Renders one label row inside a lazy list by picking the item at index and pairing it with a
 * click handler, which all rows build from the same shared route and label states.
 */
package cn.valrorio.book.pages.book.car.car_label

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.CarLabelItemContent(items: List<LabelItem>, index: Int, overviewAuth: Boolean, routeState: MutableState<CarLabelRouteState>, labelItems: MutableState<List<LabelItem>>) {
    val item = items[index]
    // The handler is rebuilt only when overviewAuth or the item changes; routeState and labelItems
    // are not keys.
    val onClick = remember(overviewAuth, item) { CarLabelItemAction(item, overviewAuth, routeState, labelItems) }

    CarLabelItemRow(item, onClick)
}
