/*
 * Scrolls the right list to the chosen group's first row; the raised flag makes
 * CarDetailsParamsCollector skip the updates caused by this scroll.
 */
package cn.valrorio.book.pages.book.car.car_details

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun animateRightListToGroup(
    rightListState: LazyListState,
    groupStartRows: List<Int>,
    index: Int,
    onActiveGroupChange: (Int) -> Unit,
    syncingFromLeftSelect: MutableState<Boolean>
) {
    syncingFromLeftSelect.value = true
    try {
        val targetRow = if (index in groupStartRows.indices) groupStartRows[index] else 0
        rightListState.animateScrollToItem(targetRow)
    } finally {
        // Runs even if the scroll is cancelled, so the group is still reported and the flag is
        // cleared.
        onActiveGroupChange(index)
        syncingFromLeftSelect.value = false
    }
}
