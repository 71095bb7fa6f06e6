/*
 * Animates the record list to its newest entry.
 */
package cn.valrorio.discover.pages.discover.calculator.components

import androidx.compose.foundation.lazy.LazyListState

/** 计算出新历史记录后，把记录列表滚到最底部。 */
internal suspend fun scrollToLastRecord(
    nextRecords: List<CalculatorRecord>,
    recordListState: LazyListState,
) {
    // An empty list has lastIndex -1, which is not a valid item, so no scroll is attempted.
    if (nextRecords.isNotEmpty()) {
        recordListState.animateScrollToItem(nextRecords.lastIndex)
    }
}
