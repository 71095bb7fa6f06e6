/*
 * Returns the shop sort items fetched again from the server by ShopSortStore, with no fallback if
 * that call fails.
 */
package cn.valrorio.shop.pages.home.components

import cn.valrorio.shop.pages.shop.common.shop_sort.ShopSortItem
import cn.valrorio.shop.pages.shop.common.shop_sort.ShopSortStore
import kotlinx.coroutines.CoroutineScope

internal class RefreshShopSortItems {
    /** 从服务器刷新并返回排序项 */
    suspend operator fun invoke(scope: CoroutineScope): List<ShopSortItem> =
        ShopSortStore.refreshFromServer()
}
