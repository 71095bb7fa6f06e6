/*
 * Draws one shop row by index, and on a tap writes a new list into the shared state in which only
 * entries with that storeId flip selected.
 */
package cn.valrorio.book.pages.book.common.markets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class IndexedItemContent(
    private val items: List<MarketShopItem>,
    private val shopsState: MutableState<List<MarketShopItem>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Every row except the last gets a divider: with three shops, rows 0 and 1 get one.
        MarketShopRow(
            item = item,
            showDivider = index < shopsState.value.lastIndex,
            onClick = remember(item) {
                {
                    shopsState.value = shopsState.value.map {
                        if (it.storeId == item.storeId) {
                            it.copy(selected = !it.selected)
                        } else {
                            it
                        }
                    }
                }
            },
        )
    }
}
