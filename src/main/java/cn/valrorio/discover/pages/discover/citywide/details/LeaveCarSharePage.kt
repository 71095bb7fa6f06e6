/*
 * Ends the page visit whose id visitCarSharePage returned.
 */
package cn.valrorio.discover.pages.discover.citywide.details

import cn.valrorio.common.services.systemService

suspend fun leaveCarSharePage(visitId: Int) {
    systemService.leavePage(visitId)
}
