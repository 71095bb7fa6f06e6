/*
 * Tells the system service that a page visit ended and traces the start and outcome; any failure
 * is caught and traced, never passed to the caller.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import cn.valrorio.common.services.getSystemService

internal suspend fun leavePageBody(leavingPageId: Int) {
  trace("page.leave.start pageVisitId=$leavingPageId")
  runCatching {
    getSystemService().leavePage(leavingPageId)
  }.onSuccess {
    trace("page.leave.success pageVisitId=$leavingPageId")
  }.onFailure {
    trace("page.leave.exception pageVisitId=$leavingPageId type=${it.javaClass.simpleName} message=${it.message ?: it}")
  }
}
