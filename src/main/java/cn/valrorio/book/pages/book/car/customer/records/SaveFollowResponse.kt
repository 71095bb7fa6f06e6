/*
 * Saves a follow record through the customer url when customerId is positive, and through the bill
 * url otherwise.
 */
package cn.valrorio.book.pages.book.car.customer.records

import cn.valrorio.core.services.httpManager

internal suspend fun saveFollowResponse(
    routeState: RecordsRouteState,
    billUrl: String,
    billPayload: Map<String, Any>,
    customerUrl: String,
    customerPayload: Map<String, Any>,
): Map<String, Any?> =
    if (routeState.customerId > 0) {
        // A failed customer post falls back to the bill url only when billId is positive;
        // otherwise the error is rethrown.
        runCatching { httpManager.post<Map<String, Any?>>(customerUrl, customerPayload) }
            .getOrElse { error ->
                if (routeState.billId <= 0) throw error
                httpManager.post(billUrl, billPayload)
            }
    } else {
        httpManager.post(billUrl, billPayload)
    }
