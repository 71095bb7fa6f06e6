/*
 * Posts a user id and the route's book and bill ids to the price log endpoint, expecting a
 * nullable map.
 */
package cn.valrorio.book.pages.book.car.price_records

import cn.valrorio.core.services.httpManager

internal suspend fun fetchPriceLog(
    userId: Long,
    routeState: PriceRecordsRouteState
) = httpManager.post<Map<String, Any?>?>(
    "bill/get/priceLog?",
    mapOf("userId" to userId, "bookId" to routeState.bookId, "billId" to routeState.billId)
)
