/*
 * Posts a logout request with the current user id and ignores its response, then returns whatever
 * the auth service's own logout returns.
 */
package cn.valrorio.user.pages.user.uinfo.logout.delete

import cn.valrorio.common.services.getAuthService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager

internal suspend fun logout(): Boolean {
    getHttpManager().post<Map<String, Any?>>(
        url = "user/logout?",
        data = mapOf("userId" to getUserService().user.userId)
    )
    return getAuthService().logout()
}
