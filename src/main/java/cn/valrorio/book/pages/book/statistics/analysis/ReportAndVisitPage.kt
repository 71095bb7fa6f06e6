/*
 * Reports a behavior log, then opens a visit for page 18 and stores the returned id in the given
 * state, tracing each step.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.services.getSystemService

internal suspend fun reportAndVisitPage(pageVisitId: MutableIntState): Result<Unit> {
  trace("page.behavior.report.start action=查看 target=经营分析")
  // A failed report is only traced, so the visit still runs.
  runCatching {
    getSystemService().reportBehaviorLog("查看", "经营分析")
  }.onSuccess {
    trace("page.behavior.report.success")
  }.onFailure {
    trace("page.behavior.report.exception type=${it.javaClass.simpleName} message=${it.message ?: it}")
  }
  trace("page.visit.start page=18")
  // Only the visit's outcome is returned.
  return runCatching {
    pageVisitId.intValue = getSystemService().visitPage(18)
  }.onSuccess {
    trace("page.visit.success pageVisitId=${pageVisitId.intValue}")
  }.onFailure {
    trace("page.visit.exception type=${it.javaClass.simpleName} message=${it.message ?: it}")
  }
}
