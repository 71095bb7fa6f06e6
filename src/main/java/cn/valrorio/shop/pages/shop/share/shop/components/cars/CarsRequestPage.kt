/*
 * Wraps the request for one page of shop cars in a callable object, so a paged list can fetch any
 * page while the state, status, logger and initially selected cars stay fixed.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.cars

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.ShopCar
import cn.valrorio.core.utils.Logger

internal class CarsRequestPage(
    private val state: ShareShopCarsState,
    private val status: String,
    private val logger: Logger,
    private val initialSelectedCars: List<ShopCar>
) {
    /**
     * Only the page number changes between calls; everything else is forwarded to
     * requestSmoothPage as captured.
     */
    suspend operator fun invoke(page: Int): SmoothPagedListPage<ShareShopCarItem> = requestSmoothPage(
        state = state,
        status = status,
        logger = logger,
        initialSelectedCars = initialSelectedCars,
        page = page
    )
}
