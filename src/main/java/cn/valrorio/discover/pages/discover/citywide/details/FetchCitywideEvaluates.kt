/*
 * Reads the user id from the car's nested from map, then asks the citywide service for that user's
 * evaluates under one fixed type label.
 */
package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.discover.services.CitywideEvaluatesResponse
import cn.valrorio.discover.services.citywideService
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap

suspend fun fetchCitywideEvaluates(nextCar: Map<String, Any>): CitywideEvaluatesResponse? {
    val userId = nextCar.cwMap("from").cwLong("userId")
    // Only page 1, sized 1, is requested.
    return citywideService.getEvaluates(
        userId = userId,
        type = "诚信服务",
        currentPage = 1,
        pageSize = 1,
    )
}
