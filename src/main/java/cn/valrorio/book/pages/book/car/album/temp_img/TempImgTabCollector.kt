package cn.valrorio.book.pages.book.car.album.temp_img

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Switches to a valid tab that differs from the current one, leaving delete mode first. */
internal class TempImgTabCollector(
    private val currentTab: MutableIntState,
    private val isDeleteMode: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<Int>>,
) : FlowCollector<Int> {
    override suspend fun emit(v: Int) {
        // Values outside 0..2 and repeats of the current tab are dropped, so a repeated emission
        // neither resets delete mode nor rewrites the tab.
        if (v in 0..2 && currentTab.intValue != v) {
            // Delete mode is cleared before the switch so selected keys from the old tab never
            // apply to the new one.
            exitDeleteMode(isDeleteMode, selectedKeys)
            currentTab.intValue = v
        }
    }
}
