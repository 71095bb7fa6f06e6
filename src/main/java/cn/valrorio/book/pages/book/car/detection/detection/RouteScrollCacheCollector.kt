/*
 * Stores page scroll positions in detectionPageScrollCache under routeKey, but skips positions
 * below the target while a scroll restore is pending.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** 按路由保存当前页面滚动位置；等待恢复时跳过小于目标值的位置。 */
private class RouteScrollCacheCollector(
    private val routeKey: String,
    private val pendingScrollRestore: MutableState<Int?>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // For example, with a pending target of 800, an emitted 300 is dropped so it cannot
        // overwrite the cache; a null target lets every value through.
        if (pendingScrollRestoreValue(pendingScrollRestore) != null &&
            value < (pendingScrollRestoreValue(pendingScrollRestore) ?: 0)
        ) {
            return
        }
        detectionPageScrollCache[routeKey] = value
    }
}
