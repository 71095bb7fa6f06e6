/*
 * Animates the given list back to its first item and suspends until the scroll ends.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
