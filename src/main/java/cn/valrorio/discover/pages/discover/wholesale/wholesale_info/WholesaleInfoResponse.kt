/*
 * Posts a request map to the bill/modify/wholesaleInfo endpoint through httpManager and returns
 * the response map.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import cn.valrorio.core.services.httpManager

internal suspend fun fetchWholesaleInfoResponse(request: Map<String, Any?>): Map<String, Any?> {
    return httpManager.post("bill/modify/wholesaleInfo", request)
}
