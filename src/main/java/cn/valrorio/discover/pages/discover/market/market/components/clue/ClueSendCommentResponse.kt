/*
 * Posts the caller-built parameter map to the clue comment endpoint and returns the decoded
 * response map.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import cn.valrorio.core.services.httpManager

internal suspend fun sendClueCommentResponse(params: Map<String, Any>) =
    httpManager.post<Map<String, Any?>>(url = "citywide/comment/clue", data = params)
