/*
 * Forwards the leaving page id to systemService.leavePage, suspending until it returns.
 */
package cn.valrorio.payment.pages.payment.contract

import cn.valrorio.common.services.systemService

suspend fun leaveContractPage(leavingPageId: Int) {
    systemService.leavePage(leavingPageId)
}
