/*
 * Sends an agency request naming the car, its current store and the target shop's store.
 */
package cn.valrorio.discover.pages.discover.citywide.shops

import cn.valrorio.common.services.userService
import cn.valrorio.discover.services.citywideService

internal suspend fun agencyCarResponse(car: Map<String, Any?>, shop: CitywideShopRow): Map<String, Any?> =
    citywideService.agencyCar(
        userId = userService.getUser().userId,
        carId = car.long("id"),
        list = listOf(car.long("sbId")).filter { it > 0 },
        storeId = shop.storeId,
        fromStoreId = car.long("storeId"),
    )
