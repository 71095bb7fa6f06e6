/*
 * Ends a recorded page visit.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import cn.valrorio.common.services.systemService

/**
 * Passes visitId straight to systemService.leavePage.
 */
internal suspend fun investmentPageContentLeavePage(visitId: Int) = systemService.leavePage(visitId)
