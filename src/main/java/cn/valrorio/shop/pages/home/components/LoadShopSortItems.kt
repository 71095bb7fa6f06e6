package cn.valrorio.shop.pages.home.components

import cn.valrorio.shop.pages.shop.common.shop_sort.ShopSortItem
import cn.valrorio.shop.pages.shop.common.shop_sort.ShopSortStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Any failure from load() other than cancellation, not just a missing value, falls back to the items
 * built from current state, so callers never see an exception except cancellation.
 */
internal class LoadShopSortItems {
    /** 先读取排序项,失败则用 buildCurrentItems() 的结果 */
    suspend operator fun invoke(scope: CoroutineScope): List<ShopSortItem> =
        runCatching { ShopSortStore.load() }
            .getOrElse {
                if (it is CancellationException) throw it
                ShopSortStore.buildCurrentItems()
            }
}
