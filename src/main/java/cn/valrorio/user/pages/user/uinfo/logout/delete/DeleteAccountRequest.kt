package cn.valrorio.user.pages.user.uinfo.logout.delete

import cn.valrorio.common.services.UserService
import cn.valrorio.core.services.httpManager

/**
 * Deletes the signed-in user's account with the code sent to the phone; returns the raw response.
 */
internal suspend fun UserService.deleteAccount(code: String, reason: String): Map<String, Any?> =
    httpManager.post("user/delete/account?", mapOf("userId" to user.userId, "code" to code, "reason" to reason))
