/*
 * Posts the user id to the get-config endpoint and returns the response map unparsed.
 */
package cn.valrorio.user.pages.user.setting.notice

import cn.valrorio.core.services.httpManager

suspend fun fetchNoticeConfig(userId: Long): Map<String, Any?> {
    return httpManager.post(
        url = "user/get/noticeConfig",
        data = mapOf("userId" to userId)
    )
}
