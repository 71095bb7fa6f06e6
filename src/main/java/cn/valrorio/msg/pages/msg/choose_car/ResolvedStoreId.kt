/*
 * Chooses the store id in this order: the route's storeId, then the service's id, then the current
 * shop's id. Only positive values are taken from the first two, and 0 is returned if none is
 * found.
 */
package cn.valrorio.msg.pages.msg.choose_car

import cn.valrorio.common.services.shopService

suspend fun resolvedStoreId(route: Map<String, Any?>): Long {
    val routeId = route.anyLong("storeId")
    if (routeId > 0L) return routeId
    val current = shopService.getStoreId()
    if (current > 0L) return current
    return shopService.getCurrentShop()?.storeId?.toLong() ?: 0L
}
