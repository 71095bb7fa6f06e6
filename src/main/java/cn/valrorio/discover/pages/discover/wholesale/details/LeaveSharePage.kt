/*
 * Passes the visit id straight to leavePage; unlike the dispose path, failures reach the caller.
 */
package cn.valrorio.discover.pages.discover.wholesale.details

import cn.valrorio.common.services.systemService

suspend fun leaveSharePage(visitId: Int) {
    systemService.leavePage(visitId)
}
