/*
 * Builds the suspend loader a smooth paged list calls to fetch a page of ShopCar, binding shop,
 * query params, request version and the widecity flag.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.services.ShopCarQueryParams

private fun smoothPageRequester(
	shop: MutableState<Shop?>,
	queryParams: MutableState<ShopCarQueryParams?>,
	requestVersion: MutableIntState,
	isWidecity: Boolean,
): suspend (Int) -> SmoothPagedListPage<ShopCar> {
	// isWidecity is fixed when the loader is created, while the three state holders are read on
	// each call, so changing the flag needs a new requester.
	return { requestedPage ->
		requestSmoothPage(
			shop = shop,
			queryParams = queryParams,
			requestVersion = requestVersion,
			isWidecity = isWidecity,
			requestedPage = requestedPage,
		)
	}
}
