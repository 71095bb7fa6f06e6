/*
 * Builds the callback a smooth paged list invokes after each page load. The list, the cache key
 * and the state holders are bound once, so each call supplies only the requested page and its
 * result. Both are forwarded to onSmoothPageLoaded.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.ShopCar

private fun smoothPageLoadedCallback(
	smoothList: SmoothPagedListDataSource<ShopCar>,
	tabCacheKey: String,
	condition: MutableState<StoreCondition?>,
	cars: MutableState<List<ShopCar>>,
	pageIndex: MutableIntState,
	stockCount: MutableIntState,
	soldCount: MutableIntState,
): (Int, SmoothPagedListPage<ShopCar>) -> Unit {
	// The lambda holds the state objects rather than their values, so each call sees their current
	// contents.
	return { requestedPage, result ->
		onSmoothPageLoaded(
			smoothList = smoothList,
			tabCacheKey = tabCacheKey,
			condition = condition,
			cars = cars,
			pageIndex = pageIndex,
			stockCount = stockCount,
			soldCount = soldCount,
			requestedPage = requestedPage,
			result = result,
		)
	}
}
