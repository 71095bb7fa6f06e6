/*
 * Reports a page visit with a fixed argument and returns the id that LeaveInvestmentPage needs.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import cn.valrorio.common.services.systemService

/** 进入页面上报：返回埋点 id，用于离开页面时调用 leavePage */
internal class VisitPageRequest {
    suspend operator fun invoke(): Int {
        return systemService.visitPage(23)
    }
}
