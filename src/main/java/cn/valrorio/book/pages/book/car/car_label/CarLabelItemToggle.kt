/*
 * Wraps toggleItem in a no-argument click callback bound to one label and its states.
 */
package cn.valrorio.book.pages.book.car.car_label

import androidx.compose.runtime.MutableState

/**
 * 创建单个扩展标签的点击回调。
 */
fun carLabelItemToggle(
    item: LabelItem,
    overviewAuth: Boolean,
    routeState: MutableState<CarLabelRouteState>,
    labelItems: MutableState<List<LabelItem>>
): () -> Unit {
    // overviewAuth is captured by value at creation, so the callback keeps that value.
    return {
        toggleItem(
            item = item,
            overviewAuth = overviewAuth,
            routeState = routeState,
            labelItems = labelItems
        )
    }
}
