/*
 * Posts the comment parameters built by the caller to the clue-comment endpoint and returns the
 * response map.
 */
package cn.valrorio.discover.pages.discover.market.market.components.item

import cn.valrorio.core.services.httpManager

internal suspend fun sendCommentRequest(params: Map<String, Any>): Map<String, Any?> {
    return httpManager.post(
        "citywide/comment/clue",
        params
    )
}
