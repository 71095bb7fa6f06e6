package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.discover.services.CitywideEvaluatesResponse
import cn.valrorio.discover.services.citywideService

suspend fun fetchCitywideEvaluates(nextCar: Map<String, Any>): CitywideEvaluatesResponse {
    // Needs a "from" map holding "userId"; the evaluates are looked up for that user.
    val userId = nextCar.mapValue("from").long("userId")
    // Requests only page 1 with limit 1, so at most one evaluate comes back.
    return citywideService.getEvaluates(
        userId = userId,
        title = "诚信服务",
        page = 1,
        limit = 1,
    )
}
