/*
 * Hands a visit id, as returned by visitPageRequest, to systemService.leavePage.
 */
package cn.valrorio.user.pages.user.corp.auth

import cn.valrorio.common.services.systemService

internal suspend fun leavePageRequest(visitId: Int) {
    systemService.leavePage(visitId)
}
