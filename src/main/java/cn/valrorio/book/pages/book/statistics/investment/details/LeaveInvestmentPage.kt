/*
 * Reports leaving the page to the system service, using the id obtained on entry.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import cn.valrorio.common.services.systemService

/** 离开页面时上报：传入由 [VisitPageRequest] 返回的埋点 id */
internal class LeaveInvestmentPage(private val visitId: Int) {
    suspend operator fun invoke() {
        systemService.leavePage(visitId)
    }
}
