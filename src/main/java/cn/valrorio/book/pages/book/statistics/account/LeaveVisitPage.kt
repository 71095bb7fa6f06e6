/*
 * Suspends while the system service's leavePage handles the given visit id.
 */
package cn.valrorio.book.pages.book.statistics.account

import cn.valrorio.common.services.getSystemService

internal suspend fun leaveVisitPage(visitId: Int) {
    getSystemService().leavePage(visitId)
}
