/*
 * Reads the book from the current route state and runs the overview-permission check for it.
 */
package cn.valrorio.book.pages.book.car.car_label

import androidx.compose.runtime.MutableState

/**
 * 从页面状态读取 Book 并校验概览权限。
 */
suspend fun checkOverviewAuthFromState(routeState: MutableState<CarLabelRouteState>): Boolean {
    return checkOverviewAuth(routeState.value.book)
}
