package cn.valrorio.user.pages.user.uinfo.phone

import cn.valrorio.common.services.authService
import cn.valrorio.core.services.httpManager

/**
 * A userId of zero or less skips the server call; returns the local logout's result.
 */
suspend fun logoutAfterModify(userId: Long): Boolean {
    // The server-side logout may fail; the local logout always runs.
    if (userId > 0) {
        runCatching { httpManager.post<Map<String, Any?>>("user/logout?", mapOf("userId" to userId)) }
    }
    return authService.logout()
}
