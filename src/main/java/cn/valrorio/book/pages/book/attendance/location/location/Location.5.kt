package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun settingWithAddressList(
  settingState: MutableState<Map<String, Any?>>,
  list: List<AttendanceAddressItem>
): Map<String, Any?> {
  // Works on copies of the settings and the group map, so the current state is untouched until the
  // server accepts the change. A missing group becomes a new map.
  val next = settingState.value.toMutableMap()
  val group = next["group"].asMap()?.toMutableMap() ?: mutableMapOf()
  group["addressList"] = list.map { it.toMap() }
  next["group"] = group
  return next
}

private suspend fun submitSetting(
  logger: Logger,
  groupIdState: MutableLongState,
  settingState: MutableState<Map<String, Any?>>,
  addressListState: MutableState<List<AttendanceAddressItem>>,
  onDoneState: State<() -> Unit>,
  nextAddressList: List<AttendanceAddressItem>,
  successTitle: String
) {
  val groupId = resolveGroupId(groupIdState, settingState)
  val userId  = userService.user.userId
  val bookId  = bookManagerService.book.bookId

  if (groupId <= 0 || userId <= 0 || bookId <= 0) {
    Uni.showToast("参数错误，请稍后再试")
    return
  }

  // Built before the request but written to state only after a 200 response, so a failure leaves
  // the state as it was.
  val nextSetting = settingWithAddressList(settingState, nextAddressList)
  Uni.showLoading()
  try {
    val resp = withContext(Dispatchers.IO) {
      httpManager.post(
        "attendance/group/setting/upt",
        mapOf("userId" to userId, "bookId" to bookId, "groupId" to groupId, "setting" to nextSetting)
      )
    }
    // Loading is hidden on every path: here before the code check, and in the catch block.
    Uni.hideLoading()
    if (resp.responseCode() != 200) {
      Uni.showToast(resp.responseMsg("操作失败"))
      return
    }
    settingState.value = nextSetting
    addressListState.value = nextAddressList.map { it.copy(location = it.location.toMap()) }
    emitAddressEvents(addressListState.value)
    Uni.showToast(successTitle.ifBlank { "操作成功" })
    // The done callback runs one second after the success toast, reading the callback current at
    // that moment.
    delay(1000)
    onDoneState.value.invoke()
  } catch (e: Exception) {
    Uni.hideLoading()
    logger.error("[AttendanceLocation] attendance/group/setting/upt error", e.message ?: "")
    Uni.showToast("网络异常，请稍后再试")
  }
}

private fun selectedPosition(listState: MutableState<List<LocationListItem>>) =
  listState.value.firstOrNull { it.checked }

private fun saveLocation(
  listState: MutableState<List<LocationListItem>>,
  locationInfoState: MutableState<MapLocationInfo>,
  currentItemState: MutableState<AttendanceAddressItem>,
  addressListState: MutableState<List<AttendanceAddressItem>>,
  modeState: MutableState<String>,
  indexState: MutableState<Int>,
  scope: CoroutineScope,
  logger: Logger,
  groupIdState: MutableLongState,
  settingState: MutableState<Map<String, Any?>>,
  onDoneState: State<() -> Unit>
) {
  // Does nothing when no item is checked or the checked item has a blank address.
  val selected = selectedPosition(listState) ?: return
  if (selected.address.isBlank()) return

  val location = selected.raw.toMutableMap().apply {
    put("title", selected.title)
    put("address", selected.address)
    put("longitude", selected.longitude)
    put("latitude", selected.latitude)
    // Raw lng/lat are overwritten only when they read as 0.0, so a nonzero raw value wins over the
    // selected coordinates.
    if (firstDouble("lng") == 0.0) put("lng", selected.longitude)
    if (firstDouble("lat") == 0.0) put("lat", selected.latitude)
    if (firstString("province").isBlank()) put("province", locationInfoState.value.province)
    if (firstString("city").isBlank()) put("city", locationInfoState.value.city)
  }

  // The radius is raised to at least 100, so a stored 50 is saved as 100.
  val nextPos = AttendanceAddressItem(
    location,
    currentItemState.value.around.coerceAtLeast(100)
  )
  // The list is built before the dialog, so confirming submits this snapshot.
  val nextAddressList = buildAddressListForSave(
    list                     = addressListState.value,
    nextPos                  = nextPos,
    modifyMode               = isModifyMode(modeState),
    index                    = indexState.value
  )

  val successTitle = if (isModifyMode(modeState)) "修改成功" else "新增成功"
  Uni.showModal(
    title   = "提示",
    content = if (isModifyMode(modeState)) "确定修改此打卡地点吗" else "确定新增此打卡地点吗？",
    showCancel = true,
    confirmText = "确定",
    onConfirm = {
      if (it.confirm) {
        scope.launch {
          submitSetting(logger, groupIdState, settingState, addressListState, onDoneState, nextAddressList, successTitle)
        }
      }
    }
  )
}

private fun deleteLocation(
  modeState: MutableState<String>,
  addressListState: MutableState<List<AttendanceAddressItem>>,
  indexState: MutableState<Int>,
  scope: CoroutineScope,
  logger: Logger,
  groupIdState: MutableLongState,
  settingState: MutableState<Map<String, Any?>>,
  onDoneState: State<() -> Unit>
) {
  if (!isModifyMode(modeState)) return
  val size = addressListState.value.size
  // An index outside the list makes delete a no-op.
  if (indexState.value !in 0 until size) return

  val nextAddressList = addressListState.value.filterIndexed { i, _ -> i != indexState.value }

  Uni.showModal(
    title   = "提示",
    content = "确定删除此打卡地点吗？",
    showCancel = true,
    confirmText = "确定",
    onConfirm = {
      if (it.confirm) {
        scope.launch {
          submitSetting(logger, groupIdState, settingState, addressListState, onDoneState, nextAddressList, "删除成功")
        }
      }
    }
  )
}
