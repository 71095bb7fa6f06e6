/*
 * Posts the comment's id to the clue-comment delete endpoint and returns the decoded response map.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

import cn.valrorio.core.services.httpManager

internal suspend fun deleteClueMessageResponse(msg: ClueMessageUi) =
    httpManager.post<Map<String, Any?>>(
        url = "citywide/del/clue/comment",
        data = mapOf("id" to msg.id)
    )
