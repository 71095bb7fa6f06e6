/*
 * Posts the caller-built payload unchanged to url, with the response typed as a string-keyed map.
 */
package cn.valrorio.book.pages.book.customer.records

import cn.valrorio.core.services.httpManager

internal suspend fun bookCustomerRecordsSaveFollow(
    url: String,
    payload: Map<String, Any?>,
) = httpManager.post<Map<String, Any?>>(url, payload)
