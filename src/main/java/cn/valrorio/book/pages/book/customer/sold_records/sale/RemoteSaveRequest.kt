/*
 * Posts the payload map to the given api through httpManager and returns its map result.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

import cn.valrorio.core.services.httpManager

internal suspend fun requestRemoteSave(api: String, payload: Map<String, Any?>): Map<String, Any?> {
    return httpManager.post(api, payload)
}
