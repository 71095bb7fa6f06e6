/*
 * Forwards its arguments unchanged to reloadShopInfo and returns the Shop it yields, or null.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import cn.valrorio.common.models.Shop

private suspend fun loadedShop(
	storeId: Long,
	route: Map<String, Any?>,
	isSearchRoute: Boolean,
	storeOwner: Long,
): Shop? {
	return reloadShopInfo(
		storeId = storeId,
		route = route,
		isSearchRoute = isSearchRoute,
		storeOwner = storeOwner,
	)
}
