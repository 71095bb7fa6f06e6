/*
 * Forwards the user and car ids to citywideService.getCarDetails, which may return null.
 */
package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.discover.services.citywideService

suspend fun fetchCarDetails(userId: Long, id: Long): Map<String, Any?>? {
    return citywideService.getCarDetails(userId, id)
}
