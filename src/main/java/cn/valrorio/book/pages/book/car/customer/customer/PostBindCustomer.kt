/*
 * Posts the payload to bill/bind/customer and returns the response map.
 */
package cn.valrorio.book.pages.book.car.customer.customer

import cn.valrorio.core.services.httpManager

internal suspend fun postBindCustomer(payload: Map<String, Long>): Map<String, Any> {
    return httpManager.post("bill/bind/customer", payload)
}
