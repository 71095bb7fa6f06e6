/*
 * Builds one lazy-list row from items at index, with a click lambda that is remembered per item
 * and per callback.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun InvestmentRecordItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<InvestmentRecordItem>,
    list: List<InvestmentRecordItem>,
    onItemClick: (InvestmentRecordItem) -> Unit,
) {
    val item = items[index]
    // True except at list's last index: with three entries, index 2 gives false.
    val hasMore = index < list.lastIndex
    val onClick = remember(onItemClick, item) { { onItemClick(item) } }
    InvestmentRecordRow(item = item, hasMore = hasMore, onClick = onClick)
}
