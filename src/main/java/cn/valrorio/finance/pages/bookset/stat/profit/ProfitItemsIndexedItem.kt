/*
 * Renders one lazy-list row by casting the item at the index to ProfitItemData and drawing it with
 * the stored screen width.
 */
package cn.valrorio.finance.pages.bookset.stat.profit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.finance.pages.bookset.stat.profit.components.item.Item
import cn.valrorio.finance.pages.bookset.stat.profit.components.item.ProfitItemData

internal class ProfitItemsIndexedItem(
    private val items: List<Any>,
    private val screenWidthVp: Float,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An element that is not ProfitItemData throws ClassCastException.
        Item(items[index] as ProfitItemData, screenWidthVp = screenWidthVp)
    }
}
