/*
 * Wraps enterModifyMode in a no-argument lambda that captures all nine state holders, so a click
 * handler can trigger it later.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun enterModifyModeAction(
  isModify: MutableState<Boolean>,
  routeState: MutableState<BatteryReportRouteState>,
  overviewAuth: MutableState<Boolean>,
  reportData: MutableState<BatteryReportData>,
  link: MutableState<String>,
  currentTab: MutableIntState,
  pdfUrl: MutableState<String>,
  imgList: MutableState<List<String>>,
  isSave: MutableState<Boolean>
): () -> Unit {
  // The states themselves are captured, not their values, so enterModifyMode reads and writes
  // whatever they hold when the lambda runs.
  return {
    enterModifyMode(
      isModify = isModify,
      routeState = routeState,
      overviewAuth = overviewAuth,
      reportData = reportData,
      link = link,
      currentTab = currentTab,
      pdfUrl = pdfUrl,
      imgList = imgList,
      isSave = isSave
    )
  }
}
