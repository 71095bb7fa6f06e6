/*
 * Passes the request body to requestShopCarBrandScope and returns its Result as is.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import cn.valrorio.shop.services.ShopCarBrandScope
import cn.valrorio.shop.services.requestShopCarBrandScope

private suspend fun requestBrandScopeResult(requestBody: Map<String, Any>): Result<ShopCarBrandScope> {
	return requestShopCarBrandScope(requestBody)
}
