/*
 * Hands a sticky payload to sortItems as its last argument, along with the latest-state reader,
 * the flag and the mutable page state.
 */
package cn.valrorio.book.pages.book.car.detection.items

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun sortAfterStickyPayload(
    stickyPayload: Any?,
    latestState: State<ItemsPageState>,
    isZhongyunchuang: Boolean,
    state: MutableState<ItemsPageState>
) {
    sortItems(latestState, isZhongyunchuang, state, stickyPayload)
}
