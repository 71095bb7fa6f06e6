/*
 * Posts a delete payload to customer/sold/deleteCost and returns the response as a map.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

import cn.valrorio.core.services.getHttpManager

internal suspend fun deleteCostRequest(payload: Map<String, Any?>): Map<String, Any?> {
    return getHttpManager().post<Map<String, Any?>>("customer/sold/deleteCost", payload)
}
