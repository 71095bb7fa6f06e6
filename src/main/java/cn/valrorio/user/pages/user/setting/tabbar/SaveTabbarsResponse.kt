/*
 * Posts a user's tab texts, in list order, to the server and returns its response map.
 */
package cn.valrorio.user.pages.user.setting.tabbar

import cn.valrorio.core.services.httpManager

suspend fun saveTabbarsResponse(userId: Long, tabTexts: List<String>): Map<String, Any?> = httpManager.post(
    "user/set/tabbars",
    mapOf("userId" to userId, "tabbars" to tabTexts)
)
