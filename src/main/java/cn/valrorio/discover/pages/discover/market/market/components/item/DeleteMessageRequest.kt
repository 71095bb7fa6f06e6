/*
 * Posts the message id to the comment-deletion endpoint and returns the response map from
 * httpManager.post as it is.
 */
package cn.valrorio.discover.pages.discover.market.market.components.item

import cn.valrorio.core.services.httpManager

internal suspend fun deleteMessageRequest(
    msg: MarketMsg
): Map<String, Any?> {
    return httpManager.post(
        "citywide/del/clue/comment", //消息-删除留言
        mapOf(
            "id" to msg.id //评论id
        )
    )
}
