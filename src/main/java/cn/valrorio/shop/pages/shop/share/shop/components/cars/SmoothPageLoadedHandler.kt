/*
 * Bundles the state, both change callbacks and the initially selected cars into one callable
 * object, so a paged list can report each loaded page with a single call that forwards to
 * onSmoothPageLoaded.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.ShopCar

internal class SmoothPageLoadedHandler(
    private val state: ShareShopCarsState,
    private val onChange: (objects: List<ShopCar>) -> Unit,
    private val onChangeRaw: (objects: List<Map<String, Any>>) -> Unit,
    private val initialSelectedCars: List<ShopCar>
) {
    /**
     * Only the page and its result vary per call; the other arguments are fixed when the handler
     * is built.
     */
    operator fun invoke(page: Int, result: SmoothPagedListPage<ShareShopCarItem>) {
        onSmoothPageLoaded(
            state = state,
            onChange = onChange,
            onChangeRaw = onChangeRaw,
            initialSelectedCars = initialSelectedCars,
            page = page,
            result = result
        )
    }
}
