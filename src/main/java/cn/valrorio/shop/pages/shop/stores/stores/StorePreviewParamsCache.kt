/*
 * Remembers the ShopCarQueryParams last set for each key in memory; get returns null until set has
 * been called for that key.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import cn.valrorio.shop.services.ShopCarQueryParams

internal object StorePreviewParamsCache {
    private val states = mutableMapOf<String, ShopCarQueryParams>()

    fun get(key: String): ShopCarQueryParams? {
        return states[key]
    }

    fun set(key: String, state: ShopCarQueryParams) {
        states[key] = state
    }
}
