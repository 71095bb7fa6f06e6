/*
 * Renders one shop row of a lazy list, chosen by index. The row is marked when its id matches the
 * current shop id. Its click handler is a ShopItemClickAction built from the shared coroutine
 * scope and callbacks, and it is remembered so the action is not rebuilt on every recomposition.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.valrorio.shop.pages.shop.common.shop_sort.ShopSortItem
import kotlinx.coroutines.CoroutineScope

private class ShopSortItemContent(
    private val items: List<ShopSortItem>,
    private val currentShopId: Long,
    private val coroutineScope: CoroutineScope,
    private val onClearMainPathStack: () -> Unit,
    private val onShowDrawerChange: (Boolean) -> Unit,
    private val onShopChanged: () -> Unit
) : (@Composable (LazyItemScope, Int) -> Unit) {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val shop = items[index]
        // Compares the sort item's own id with the current shop id, not the id of the nested shop
        // object.
        val isCurrent = currentShopId == shop.id
        ShopDrawerItem(
            shop = shop.shop,
            isCurrent = isCurrent,
            onClick = remember(coroutineScope, shop, onClearMainPathStack, onShowDrawerChange, onShopChanged) {
                ShopItemClickAction(
                    coroutineScope = coroutineScope,
                    onClearMainPathStack = onClearMainPathStack,
                    onShowDrawerChange = onShowDrawerChange,
                    onShopChanged = onShopChanged,
                    item = shop
                )
            }
        )
    }
}
