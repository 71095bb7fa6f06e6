/*
 * Asks systemService to leave the page whose id is given.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import cn.valrorio.common.services.systemService

private suspend fun leaveCarMaintainPage(leavingPageId: Int) {
    systemService.leavePage(leavingPageId)
}
