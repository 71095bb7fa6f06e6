/*
 * Posts a join request for the shop's store, sending the runtime user id as applyId alongside the
 * store id.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

internal suspend fun applyAgencyResponse(currentShop: Shop): Map<String, Any?>? {
	// runCatching turns any exception from the post into a null return.
	return runCatching {
		httpManager.post<Map<String, Any?>>(
			"stores/apply/join",
			mapOf(
				"userId" to 0,
				"storeId" to currentShop.storeId,
				"applyId" to userService.getRuntimeUserId()
			)
		)
	}.getOrNull()
}
