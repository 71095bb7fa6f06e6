/*
 * Renders one lazy-list row: it looks up the row by index, converts it to display data for Item,
 * and hands Item a click handler that reports the original row rather than the converted data.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.valrorio.finance.pages.bookset.stat.subjects.components.item.Item

/**
 * `itemsIndexed` 的 item 内容 lambda。独立 class 化承载 `items` / `onRowClick`。
 */
internal class ItemsIndexedItemContent(
    private val items: List<PropertyDetailRow>,
    private val onRowClick: (PropertyDetailRow) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val statisticsData = item.toSubjectsItemData()
        // Keyed on both onRowClick and item, so the handler is rebuilt only when the callback or
        // the row changes. Otherwise recompositions reuse the same instance.
        val rowClickHandler = remember(onRowClick, item) { RowClickHandler(onRowClick, item) }
        Item(
            item = statisticsData,
            onClickItem = rowClickHandler
        )
    }
}
