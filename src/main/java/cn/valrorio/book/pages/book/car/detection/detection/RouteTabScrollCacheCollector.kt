/*
 * Writes each emitted tab-row scroll position into detectionPageTabScrollCache under routeKey,
 * replacing the previous value.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import kotlinx.coroutines.flow.FlowCollector

/** 按路由保存导航栏滚动位置。 */
private class RouteTabScrollCacheCollector(
    private val routeKey: String
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        detectionPageTabScrollCache[routeKey] = value
    }
}
