/*
 * Bundles a page's cars, filter options, page number, stock and sold counts, and a flag for
 * whether loading finished.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import cn.valrorio.common.models.ShopCar

internal data class StorePreviewData(
    val cars: List<ShopCar> = emptyList(),
    val condition: StoreCondition = StoreCondition(),
    val pageIndex: Int = 1,
    val stockCount: Int = 0,
    val soldCount: Int = 0,
    val loaded: Boolean = false
)
