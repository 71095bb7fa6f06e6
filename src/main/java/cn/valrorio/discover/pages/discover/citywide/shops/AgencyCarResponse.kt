package cn.valrorio.discover.pages.discover.citywide.shops

import cn.valrorio.common.services.userService
import cn.valrorio.discover.services.citywideService

internal suspend fun agencyCarResponse(car: Map<String, Any?>, shop: CitywideShopRow): Map<String, Any> =
    citywideService.agencyCar(
        sjUserId = userService.getUser().userId,
        userId = car.long_("id"),
        carId = listOf(car.long_("sbId")).filter { it > 0 },
        agent = shop.storeId,
        storeId = car.long_("storeId"),
    )
