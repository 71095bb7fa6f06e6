/*
 * Copies the tab index from a flow of (reset flag, index) pairs into the shared currentTabIndex.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集当前tab相关变化，回写共享状态。
 */
internal class CurrentTabIndexCollector(
    private val currentTabIndex: MutableIntState,
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (shouldReset, index) = value
        // Emissions flagged as reset are ignored and leave the current tab unchanged.
        if (shouldReset) return
        // Writes only when the index differs.
        if (currentTabIndex.intValue != index) {
            currentTabIndex.intValue = index
        }
    }
}
