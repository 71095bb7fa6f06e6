/*
 * Loads the stored sort items into shared state. It then stamps the reload token with the current
 * time so that anything watching the token notices a reload.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.runtime.MutableState
import cn.valrorio.shop.pages.shop.common.shop_sort.ShopSortItem
import cn.valrorio.shop.pages.shop.common.shop_sort.ShopSortStore

internal class SortedItemsLoader(
    private val sortedItems: MutableState<List<ShopSortItem>>,
    private val sortReloadToken: MutableState<Long>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val items = ShopSortStore.load()
        sortedItems.value = items
        // The token is written after the list, so a new token value signals fresh items even when
        // the loaded list equals the old one.
        sortReloadToken.value = System.currentTimeMillis()
    }
}
