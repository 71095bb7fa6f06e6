package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.DateTimePickerMode
import cn.valrorio.common.components.DateTimePickerOptions
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val logger = Logger("BookCarAlarm")

private suspend fun initAlarmData(
  billInfo: MutableState<AlarmBillInfo>, alarmData: MutableState<AlarmData>,
  members: MutableState<List<AlarmMember>>, loading: MutableState<Boolean>,
  bookInfo: MutableState<AlarmBookInfo>,
) {
  // A non-positive billId means nothing is fetched; the current data only gets a default member.
  if (billInfoOf(billInfo).billId <= 0L) {
    setAlarmData(alarmData, ensureDefaultMember(alarmData, members, alarmDataOf(alarmData)))
    return
  }
  setLoading(loading, true)
  Uni.showLoading("加载中...")
  // Fetch failures and non-200 codes both give null, so the current alarm data stays unchanged and
  // the loading state is still cleared.
  val data = withContext(Dispatchers.IO) {
    runCatching {
      val resp = httpManager.post("bill/get/alarm", mapOf("billId" to billInfoOf(billInfo).billId)) as Map<String, Any?>
      if (responseCode(resp) == 200) toAlarmData(resp["data"]) else null
    }.onFailure { logger.error("[BookCarAlarm] init alarm failed", it.message ?: "") }.getOrNull()
  }
  Uni.hideLoading()
  setLoading(loading, false)
  data?.let { setAlarmData(alarmData, it) }
  // Runs even when the fetch failed or returned no data.
  loadBookContactsAndSyncMembers(bookInfo, alarmData, members)
}

private fun openPermissionPage(
  processing: MutableState<Boolean>, auth: MutableState<AlarmTargetInfo>, page: MutableState<Boolean>,
  bookInfo: MutableState<AlarmBookInfo>, dirty: MutableState<Boolean>, alarmData: MutableState<AlarmData>,
  billInfo: MutableState<AlarmBillInfo>, loading: MutableState<Boolean>, members: MutableState<List<AlarmMember>>,
  navigate: State<((String, Map<String, Any?>) -> Unit)?>,
) {
  if (!checkOverviewAuth(processing, auth, page)) return
  val role = effectiveBookRole(auth, bookInfo)
  // Only the admin role reaches the permission page; the other roles get a toast.
  when (role) {
    "管理员" -> navigateToChild(dirty, page, alarmData, billInfo, bookInfo, auth, processing, loading, members, navigate, "pages/book/common/permission/permission", mapOf("type" to "设置提醒"))
    "合伙人" -> Uni.showToast("您暂无权限设置")
    else -> Uni.showToast("员工无法设置")
  }
}

private fun openPeriodPicker(
  controller: LabelPickerController, processing: MutableState<Boolean>, auth: MutableState<AlarmTargetInfo>,
  page: MutableState<Boolean>, alarmData: MutableState<AlarmData>, dirty: MutableState<Boolean>,
) {
  if (!checkOverviewAuth(processing, auth, page)) return
  // An unknown period falls back to the first option instead of -1.
  val currentIndex = periodOptions.indexOfFirst { it.value == alarmDataOf(alarmData).period }.coerceAtLeast(0)
  controller.open(LabelPickerOptions(items = periodOptions.map { PickerItem(it.label, it.value.toString()) }, initialIndices = listOf(currentIndex), onConfirm = { result ->
    val period = result.value.firstOrNull()?.toIntOrNull() ?: 0
    setAlarmData(alarmData, alarmDataOf(alarmData).copy(period = period))
    setDirty(dirty, true)
  }))
}

private fun openTimerPicker(
  controller: DateTimePickerController, processing: MutableState<Boolean>, auth: MutableState<AlarmTargetInfo>,
  page: MutableState<Boolean>, alarmData: MutableState<AlarmData>, dirty: MutableState<Boolean>,
) {
  if (!checkOverviewAuth(processing, auth, page)) return
  // Now is both the upper bound and the start value when no timer is set.
  val maxDate = currentDateMinute()
  controller.open(DateTimePickerOptions(
    mode = DateTimePickerMode.YMDW_HM,
    initialValue = alarmDataOf(alarmData).timer.ifBlank { maxDate },
    maxDateTime = maxDate,
    format = "yyyy-MM-dd HH:mm",
    disablePastToPresent = false,
    hideDateTimeInput = true,
    onConfirm = { result ->
      val resolved = resolveAlarmTimer(result)
      if (resolved.isBlank()) Uni.showFailToast("时间选择无效，请重试")
      else {
        setAlarmData(alarmData, alarmDataOf(alarmData).copy(timer = resolved))
        setDirty(dirty, true)
      }
    },
  ))
}

private fun openMemberSelector(
  processing: MutableState<Boolean>, auth: MutableState<AlarmTargetInfo>, page: MutableState<Boolean>,
  cbId: MutableState<String>, cbRef: MutableState<String>, alarmData: MutableState<AlarmData>,
  members: MutableState<List<AlarmMember>>, loading: MutableState<Boolean>,
  bookInfo: MutableState<AlarmBookInfo>, dirty: MutableState<Boolean>,
  billInfo: MutableState<AlarmBillInfo>, navigate: State<((String, Map<String, Any?>) -> Unit)?>,
) {
  if (!checkOverviewAuth(processing, auth, page)) return
  clearMemberCallback(cbId, cbRef)
  // The timestamp gives each selector opening its own event id. Any earlier callback has already
  // been cleared above.
  val id = "car_alarm_member_cb_${System.currentTimeMillis()}"
  // The listener unregisters itself after the first callback.
  var ref = ""
  ref = EventUtil.on(id) { data ->
    handleMembers(alarmData, members, loading, data)
    if (ref.isNotBlank()) EventUtil.off(id, ref)
    // Clears the stored callback only if it is still this one, so a newer selector's callback is
    // kept.
    if (cbId.value == id) { setCallbackId(cbId, ""); setCallbackRef(cbRef, "") }
  }
  setCallbackId(cbId, id); setCallbackRef(cbRef, ref)
  navigateToChild(dirty, page, alarmData, billInfo, bookInfo, auth, processing, loading, members, navigate, "pages/book/car/alarm/selector", mapOf(
    "callbackId" to id,
    "list" to alarmDataOf(alarmData).members.map { it.toMap() },
    "bookId" to bookInfoOf(bookInfo).bookId,
  ))
}

private fun toggleStatus(
  processing: MutableState<Boolean>, auth: MutableState<AlarmTargetInfo>, page: MutableState<Boolean>,
  alarmData: MutableState<AlarmData>, members: MutableState<List<AlarmMember>>, dirty: MutableState<Boolean>,
) {
  if (!checkOverviewAuth(processing, auth, page)) return
  val nextData = alarmDataOf(alarmData).let { it.copy(status = !it.status) }
  // Every status change also passes through the default-member check.
  setAlarmData(alarmData, ensureDefaultMember(alarmData, members, nextData))
  setDirty(dirty, true)
}

private fun clearImagesConfirm(
  alarmData: MutableState<AlarmData>, dirty: MutableState<Boolean>,
) {
  Uni.showModal("已经有3张图片了,清空现有图片吗？", showCancel = true, cancelText = "取消", confirmText = "清空", success = { result ->
    if (result.confirm) {
      // Images are cleared only on confirm; cancelling leaves them and the dirty flag as they
      // were.
      setAlarmData(alarmData, alarmDataOf(alarmData).copy(images = emptyList()))
      setDirty(dirty, true)
    }
  })
}
