/*
 * Writes each emitted Int into detectionDetailsScrollCache under the one route key given at
 * construction.
 */
package cn.valrorio.book.pages.book.car.detection.details

import kotlinx.coroutines.flow.FlowCollector

private class ScrollCacheCollector<T>(
    private val routeKey: String
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        detectionDetailsScrollCache.put(routeKey, value)
    }
}
