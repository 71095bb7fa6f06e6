/*
 * Suspending wrapper that passes the page state and flag unchanged to loadRecords.
 */
package cn.valrorio.book.pages.book.car.detection.items

import androidx.compose.runtime.MutableState

internal suspend fun loadRecordsOnObserve(
    state: MutableState<ItemsPageState>,
    isZhongyunchuang: Boolean
) {
    loadRecords(state, isZhongyunchuang)
}
