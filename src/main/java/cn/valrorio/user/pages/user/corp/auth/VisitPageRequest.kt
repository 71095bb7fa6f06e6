package cn.valrorio.user.pages.user.corp.auth

import cn.valrorio.common.services.systemService

/**
 * Returns the visit id that leavePageRequest later needs.
 */
internal suspend fun visitPageRequest(): Int {
    // 85 is the page id reported for this page
    return systemService.visitPage(85)
}
