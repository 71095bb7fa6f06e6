/*
 * Posts the body to "customer/modify/customer" and suspends until the response map returns.
 */
package cn.valrorio.book.pages.book.customer.customer_info

import cn.valrorio.core.services.httpManager

private suspend fun postCustomerModify(body: Map<String, Any>): Map<String, Any> {
    return httpManager.post("customer/modify/customer", body)
}
