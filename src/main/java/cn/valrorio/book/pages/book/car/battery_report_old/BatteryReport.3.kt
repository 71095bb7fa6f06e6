package cn.valrorio.book.pages.book.car.battery_report_old

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

// Default no-op callbacks for the page's finish and navigate actions.
fun noOpUnitAction() {}
/**
 * The signature matches the navigate action type (String, Map<String, Any>) -> Unit, so it can
 * serve as that action's default.
 */
fun noOpUnitAction(key: String, params: Map<String, Any>) {}

private fun readPageFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePageFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readRouteState(state: MutableState<BatteryReportRouteState>): BatteryReportRouteState = state.value

private fun readEditable(state: MutableState<Boolean>): Boolean = state.value

private fun writeEditable(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readTabIndex(state: MutableIntState): Int = state.intValue

private fun readReportData(state: MutableState<BatteryReportData>): BatteryReportData = state.value

private fun readPrimaryText(state: MutableState<String>): String = state.value

private fun readSecondaryText(state: MutableState<String>): String = state.value

private fun readImageList(state: MutableState<List<String>>): List<String> = state.value

private fun readPreviewFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePreviewFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readEditingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeEditingFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSecondaryFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondaryFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSecondaryList(state: MutableState<List<String>>): List<String> = state.value

private fun readFlagEleven(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagEleven(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readEventName(state: MutableState<String>): String = state.value

private fun readEventKey(state: MutableState<String>): String = state.value

fun readWebView(state: MutableState<WebView>): WebView = state.value

// Stores the current page state in the cache under the given key.
private fun savePageSnapshot(
  key: String,
  routeState: MutableState<BatteryReportRouteState>,
  editable: MutableState<Boolean>,
  tabIndex: MutableIntState,
  reportData: MutableState<BatteryReportData>,
  primaryText: MutableState<String>,
  secondaryText: MutableState<String>,
  imageList: MutableState<List<String>>,
  previewFlag: MutableState<Boolean>,
  editingFlag: MutableState<Boolean>,
  secondaryFlag: MutableState<Boolean>,
  secondaryList: MutableState<List<String>>,
  flagEleven: MutableState<Boolean>,
  eventName: MutableState<String>,
) {
  // Arguments are positional, so their order must match the BatteryReportPageSnapshot constructor.
  // eventKey is not stored.
  BatteryReportPageStateCache.save(
    key,
    BatteryReportPageSnapshot(
      readRouteState(routeState),
      readEditable(editable),
      readTabIndex(tabIndex),
      readReportData(reportData),
      readPrimaryText(primaryText),
      readSecondaryText(secondaryText),
      readImageList(imageList),
      readPreviewFlag(previewFlag),
      readEditingFlag(editingFlag),
      readSecondaryFlag(secondaryFlag),
      readSecondaryList(secondaryList),
      readFlagEleven(flagEleven),
      readEventName(eventName),
    ),
  )
}

/**
 * The snapshot is saved before navigating so the page can be restored from the cache when the
 * child route returns.
 */
private fun navigateChild(
  key: String,
  routeState: MutableState<BatteryReportRouteState>,
  editable: MutableState<Boolean>,
  tabIndex: MutableIntState,
  reportData: MutableState<BatteryReportData>,
  primaryText: MutableState<String>,
  secondaryText: MutableState<String>,
  imageList: MutableState<List<String>>,
  previewFlag: MutableState<Boolean>,
  editingFlag: MutableState<Boolean>,
  secondaryFlag: MutableState<Boolean>,
  secondaryList: MutableState<List<String>>,
  flagEleven: MutableState<Boolean>,
  eventName: MutableState<String>,
  navAction: State<(String, Map<String, Any>) -> Unit>,
  targetRoute: String,
  data: Map<String, Any>,
) {
  savePageSnapshot(
    key = key,
    routeState = routeState,
    editable = editable,
    tabIndex = tabIndex,
    reportData = reportData,
    primaryText = primaryText,
    secondaryText = secondaryText,
    imageList = imageList,
    previewFlag = previewFlag,
    editingFlag = editingFlag,
    secondaryFlag = secondaryFlag,
    secondaryList = secondaryList,
    flagEleven = flagEleven,
    eventName = eventName,
  )
  readNavigateAction(navAction)(targetRoute, data)
}

/**
 * The cache entry is cleared before finishing, so a later visit under the same key does not
 * restore stale state.
 */
private fun finishPage(
  key: String,
  finishAction: State<() -> Unit>,
) {
  BatteryReportPageStateCache.clear(key)
  readFinishAction(finishAction)()
}

/**
 * Only the first value is checked, so a blank first entry counts as no data even when later
 * entries are filled.
 */
private fun hasRecordData(state: MutableState<BatteryReportData>): Boolean =
  readReportData(state).value.firstOrNull().orEmpty().trim().isNotBlank()

private fun canEdit(routeState: MutableState<BatteryReportRouteState>, editable: MutableState<Boolean>): Boolean =
  !readRouteState(routeState).closed && !readRouteState(routeState).hasTarget && readEditable(editable)

/**
 * A closed vehicle takes priority over the target-member message. The last message covers the case
 * where neither flag is set and only editable is false.
 */
private fun showReadOnlyTip(state: MutableState<BatteryReportRouteState>) {
  if (readRouteState(state).closed) {
    Uni.showModal(content = "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。", showCancel = false, confirmText = "确定")
  } else if (readRouteState(state).hasTarget) {
    // A blank targetName falls back to a generic label, so the message never shows an empty name.
    Uni.showModal(content = "您正在以${readRouteState(state).targetName.ifBlank { "目标成员" }}的身份查看车辆无法操作！", showCancel = false, confirmText = "确定")
  } else {
    Uni.showModal(content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。", showCancel = false, confirmText = "确定")
  }
}

/**
 * Checks run in a fixed order. The first failure shows one modal and returns false, and both
 * canModifyInfo and modifyMaintenance must be true.
 */
private fun checkModifyPermission(
  routeState: MutableState<BatteryReportRouteState>,
  editable: MutableState<Boolean>,
): Boolean {
  if (!canEdit(routeState, editable)) {
    showReadOnlyTip(routeState)
    return false
  }
  if (!readRouteState(routeState).canModifyInfo) {
    Uni.showModal(content = "您暂无权限修改车辆信息，请联系账本创建人开通权限", showCancel = false, confirmText = "确定")
    return false
  }
  if (!readRouteState(routeState).modifyMaintenance) {
    Uni.showModal(content = "您暂无修改权限", showCancel = false, confirmText = "确定")
    return false
  }
  return true
}

private fun showPreviewMode(
  reportData: MutableState<BatteryReportData>,
  editingFlag: MutableState<Boolean>,
  previewFlag: MutableState<Boolean>,
): Boolean = hasRecordData(reportData) && !readEditingFlag(editingFlag) && readPreviewFlag(previewFlag)

/**
 * With saved data and no editing in progress, a nonzero billId shows the share label and zero
 * shows the modify label. Otherwise the label is save.
 */
private fun navPrimaryText(
  reportData: MutableState<BatteryReportData>,
  editingFlag: MutableState<Boolean>,
  routeState: MutableState<BatteryReportRouteState>,
): String = when {
  hasRecordData(reportData) && !readEditingFlag(editingFlag) ->
    if (readRouteState(routeState).billId != 0L) "分享" else "修改"
  else -> "保存"
}

/**
 * This is true exactly when navPrimaryText shows the share label, so the modify action moves to a
 * separate button.
 */
private fun showNavModifyButton(
  routeState: MutableState<BatteryReportRouteState>,
  reportData: MutableState<BatteryReportData>,
  editingFlag: MutableState<Boolean>,
): Boolean = readRouteState(routeState).billId != 0L && hasRecordData(reportData) && !readEditingFlag(editingFlag)

/**
 * While editing, this is shown only when the current tab's input is empty. An unknown tab index
 * counts as shown.
 */
private fun showSingleSaveButton(
  editingFlag: MutableState<Boolean>,
  tabIndex: MutableIntState,
  imageList: MutableState<List<String>>,
  secondaryText: MutableState<String>,
  primaryText: MutableState<String>,
): Boolean = if (!readEditingFlag(editingFlag)) {
  true
} else {
  when (readTabIndex(tabIndex)) {
    0 -> readImageList(imageList).isEmpty()
    1 -> readSecondaryText(secondaryText).isBlank()
    2 -> readPrimaryText(primaryText).isBlank()
    else -> true
  }
}

/**
 * primaryText wins over secondaryText, and the result is "" when both are blank.
 */
private fun linkPath(primaryText: MutableState<String>, secondaryText: MutableState<String>): String = when {
  readPrimaryText(primaryText).isNotBlank() -> readPrimaryText(primaryText).toBatteryReportLinkPath()
  readSecondaryText(secondaryText).isNotBlank() -> readSecondaryText(secondaryText).toBatteryReportLinkPath()
  else -> ""
}

/**
 * Tabs 0 to 2 use only that tab's own input. A link is trimmed, and a blank link becomes an empty
 * list; for example, tab 1 holding "  x  " gives BatteryReportData("link", ["x"]). Any other tab
 * index falls back to images, then secondaryText, then primaryText, and those link values are kept
 * untrimmed.
 */
private fun syncCurrentReport(
  tabIndex: MutableIntState,
  imageList: MutableState<List<String>>,
  secondaryText: MutableState<String>,
  primaryText: MutableState<String>,
  reportData: MutableState<BatteryReportData>,
): String {
  val next = when (readTabIndex(tabIndex)) {
    0 -> BatteryReportData("img", readImageList(imageList))
    1 -> BatteryReportData("link", listOf(readSecondaryText(secondaryText).trim()).filter { it.isNotBlank() })
    2 -> BatteryReportData("link", listOf(readPrimaryText(primaryText).trim()).filter { it.isNotBlank() })
    else -> when {
      readImageList(imageList).isNotEmpty() -> BatteryReportData("img", readImageList(imageList))
      readSecondaryText(secondaryText).isNotBlank() -> BatteryReportData("link", listOf(readSecondaryText(secondaryText)))
      readPrimaryText(primaryText).isNotBlank() -> BatteryReportData("link", listOf(readPrimaryText(primaryText)))
      else -> BatteryReportData()
    }
  }
  // The state is updated even when the result is empty, so an earlier report is overwritten.
  writeReportData(reportData, next)
  // An empty value list yields "" instead of JSON, so callers can treat "" as "nothing to save".
  return if (next.value.isEmpty()) "" else next.toJsonString()
}

private fun previewImage(
  imageList: MutableState<List<String>>,
  key: String,
  routeState: MutableState<BatteryReportRouteState>,
  editable: MutableState<Boolean>,
  tabIndex: MutableIntState,
  reportData: MutableState<BatteryReportData>,
  primaryText: MutableState<String>,
  secondaryText: MutableState<String>,
  previewFlag: MutableState<Boolean>,
  editingFlag: MutableState<Boolean>,
  secondaryFlag: MutableState<Boolean>,
  secondaryList: MutableState<List<String>>,
  flagEleven: MutableState<Boolean>,
  eventName: MutableState<String>,
  navAction: State<(String, Map<String, Any>) -> Unit>,
  index: Int,
) {
  // An out-of-range index returns before the snapshot is saved, so nothing is cached or navigated.
  if (index !in readImageList(imageList).indices) return
  navigateChild(
    key = key,
    routeState = routeState,
    editable = editable,
    tabIndex = tabIndex,
    reportData = reportData,
    primaryText = primaryText,
    secondaryText = secondaryText,
    imageList = imageList,
    previewFlag = previewFlag,
    editingFlag = editingFlag,
    secondaryFlag = secondaryFlag,
    secondaryList = secondaryList,
    flagEleven = flagEleven,
    eventName = eventName,
    navAction = navAction,
    targetRoute = "pages/common/image_preview/image_preview",
    data = mapOf(
      "data" to mapOf(
        "urls" to readImageList(imageList),
        "index" to index,
        "callbackId" to "",
        "delAuth" to false,
        "showDelete" to false,
      ),
    ),
  )
}

/**
 * A blank eventName skips EventUtil.off, but both fields are still reset, so a repeated call makes
 * no further off call.
 */
fun unregisterShareSelectorCallback(eventName: MutableState<String>, eventKey: MutableState<String>) {
  if (readEventName(eventName).isNotBlank() && readEventKey(eventKey).isNotBlank()) {
    EventUtil.off(readEventName(eventName), readEventKey(eventKey))
  } else if (readEventName(eventName).isNotBlank()) {
    EventUtil.off(readEventName(eventName))
  }
  writeEventName(eventName, "")
  writeEventKey(eventKey, "")
}
