/*
 * Suspend helpers for the car details screen that scroll the main and right lists, and hand state
 * loading, match counts, VIN checks and route resolution to other calls.
 */
package cn.valrorio.discover.pages.discover.car_details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.carService

// The syncing flag keeps the scroll collector from reporting groups while this scroll runs.
private suspend fun syncRightListToGroup(
    rightListState: LazyListState,
    groupStartRows: List<Int>,
    index: Int,
    onActiveGroupChange: (Int) -> Unit,
    syncingFromLeftSelect: MutableState<Boolean>,
) {
    syncingFromLeftSelect.value = true
    try {
        // A group with no start row scrolls to item 0 instead of throwing; for example, index 5
        // with three start rows targets item 0.
        rightListState.animateScrollToItem(groupStartRows.getOrElse(index) { 0 })
    } finally {
        // Runs in finally, so the active group is set and the flag cleared even if the animation
        // is cancelled or fails.
        onActiveGroupChange(index)
        syncingFromLeftSelect.value = false
    }
}

private suspend fun loadMatchCount(hydrated: CarDetailsState): Int = fetchMatchCount(hydrated)

private suspend fun loadInitialState(params: Map<String, Any?>): CarDetailsState = readInitialState(params)

private suspend fun verifyVin(pasteVin: String): Boolean = carService.vinVerify(pasteVin)

private suspend fun resolveWholesaleRoutes(state: CarDetailsState): Map<String, Any?> = state.toResolvedWholesaleRouteMap()

private suspend fun resolveCitywideRoutes(state: CarDetailsState): Map<String, Any?> = state.toResolvedCitywideRouteMap()

private suspend fun scrollToIndexOrParams(index: Int, mainListState: LazyListState, paramsItemIndex: Int) {
    // Every nonzero index lands on the same item, paramsItemIndex.
    if (index == 0) mainListState.animateScrollToItem(0) else mainListState.animateScrollToItem(paramsItemIndex)
}

private suspend fun scrollMainToTop(mainListState: LazyListState) {
    mainListState.animateScrollToItem(0)
}
