/*
 * Bundles a store's car bills, their StoreCondition and a stock count. The defaults give an empty
 * result.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import cn.valrorio.common.models.ShopCar

internal data class StoreBillsResult(
    val bills: List<ShopCar> = emptyList(),
    val condition: StoreCondition = StoreCondition(),
    val stockCount: Int = 0,
)
