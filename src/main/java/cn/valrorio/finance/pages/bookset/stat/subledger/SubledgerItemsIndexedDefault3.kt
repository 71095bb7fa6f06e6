/*
 * Renders one subledger row per list index, drawing the captured item with Item and forwarding the
 * click callback.
 */
package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.Item
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData

class `SubledgerKt$StatSubledgerContent$lambda$55$lambda$54$lambda$53$lambda$52$lambda$51$$inlined$itemsIndexed$default$3`(
    private val items: List<SubledgerItemData>,
    private val onItemClick: (SubledgerItemData) -> Unit
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // items[index] throws for an index at or past the list size, so callers must keep to that
        // range.
        Item(items[index], onItemClick = onItemClick)
    }
}
