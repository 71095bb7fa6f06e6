/*
 * Posts a payload to the given API path and returns the response as a map.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

import cn.valrorio.core.services.httpManager

internal suspend fun postRemote(api: String, payload: Map<String, Any?>): Map<String, Any?> {
  return httpManager.post<Map<String, Any?>>(api, payload)
}
