/*
 * Sends the user id and the config state's current value, serialized by toJsonString, and returns
 * the response map.
 */
package cn.valrorio.user.pages.user.setting.notice

import androidx.compose.runtime.MutableState

import cn.valrorio.core.services.httpManager

suspend fun saveNoticeConfig(
    userId: Long,
    configState: MutableState<NoticeConfig>,
): Map<String, Any?> {
    return httpManager.post(
        url = "user/set/noticeConfig",
        data = mapOf(
            "userId" to userId,
            "config" to configState.value.toJsonString(),
        )
    )
}
