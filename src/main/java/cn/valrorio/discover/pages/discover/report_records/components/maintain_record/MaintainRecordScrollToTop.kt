/*
 * Animates the list back to its first item and suspends until that scroll ends.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

import androidx.compose.foundation.lazy.LazyListState

suspend fun maintainRecordScrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
