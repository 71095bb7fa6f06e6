package cn.valrorio.book.pages.book.attendance.location.tianditu

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleOptionInputItem
import cn.valrorio.common.components.SelectSingleResult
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

/**
 * Each option uses the same string as key and label, so the confirmed value parses straight to the
 * radius.
 */
private val aroundOptions: List<SelectSingleOptionInputItem> = listOf(
    SelectSingleOptionInputItem("100", "100"),
    SelectSingleOptionInputItem("200", "200"),
    SelectSingleOptionInputItem("300", "300"),
    SelectSingleOptionInputItem("400", "400"),
    SelectSingleOptionInputItem("500", "500"),
    SelectSingleOptionInputItem("600", "600"),
    SelectSingleOptionInputItem("700", "700"),
    SelectSingleOptionInputItem("800", "800"),
    SelectSingleOptionInputItem("900", "900"),
    SelectSingleOptionInputItem("1000", "1000"),
    SelectSingleOptionInputItem("2000", "2000"),
    SelectSingleOptionInputItem("3000", "3000"),
)

private suspend fun submitSetting(
    logger: Logger,
    groupIdState: MutableState<Long>,
    settingState: MutableState<Map<String, Any?>>,
    addressListState: MutableState<List<TiandituAttendanceAddressItem>>,
    onClickState: State<() -> Unit>,
    nextAddressList: List<TiandituAttendanceAddressItem>,
    successText: String
) {
    // Ids are checked before the loading indicator opens, so an early return never leaves it
    // showing.
    val groupId = resolveGroupId(groupIdState, settingState)
    val userId = userService.getUser().userId
    val bookId = bookManagerService.getBook().bookId
    if (groupId <= 0 || userId <= 0 || bookId <= 0) {
        Uni.showToast(title = "参数错误，请稍后再试")
        return
    }
    val nextSetting = settingWithAddressList(settingState, nextAddressList)
    Uni.showLoading()
    try {
        val res = withContext(Dispatchers.IO) {
            httpManager.post(
                "attendance/group/setting/upt",
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "groupId" to groupId,
                    "setting" to nextSetting
                )
            )
        }
        // The loading indicator is hidden before the status check so it closes on both the failure
        // path and the success path. The catch block hides it for thrown errors.
        Uni.hideLoading()
        if (res.responseCode() != 200) {
            Uni.showToast(title = res.responseMsg("操作失败"))
            return
        }

        // Local state changes only after the server returns 200. A failed or thrown request leaves
        // the settings and the address list as they were.
        writeSetting(settingState, nextSetting)
        setAddressList(addressListState, nextAddressList.map { it.copy(location = it.location.toMap()) })
        emitAddressEvents(addressList(addressListState))
        Uni.showToast(title = if (successText.isBlank()) "操作成功" else successText)
        // The one-second pause lets the success toast show before the click callback runs.
        delay(1000)
        currentOnClick(onClickState).invoke()
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[AttendanceTianditu] attendance/group/setting/upt error", e.message ?: "")
        Uni.showToast(title = "网络异常，请稍后再试")
    }
}

private fun saveLocation(
    locationInfoState: MutableState<TiandituMapLocationInfo>,
    viewEventState: MutableState<TiandituAttendanceAddressItem>,
    addressListState: MutableState<List<TiandituAttendanceAddressItem>>,
    editFlagState: MutableState<String>,
    selectedIndexState: MutableState<Int>,
    coroutineScope: CoroutineScope,
    logger: Logger,
    groupIdState: MutableState<Long>,
    settingState: MutableState<Map<String, Any?>>,
    onClickState: State<() -> Unit>
) {
    val info = locationInfo(locationInfoState)
    // With no resolved address there is nothing to save, so the method returns without a prompt.
    if (info.address.isBlank()) {
        return
    }
    val location = info.toRouteRecord()
    // A radius that is not above zero falls back to 200.
    val around = selectedAddress(viewEventState).around.takeIf { it > 0 } ?: 200
    val nextPos = TiandituAttendanceAddressItem(location = location, around = around)
    // The list is built before the confirm dialog opens. Confirming submits this snapshot, even if
    // the state changes while the dialog is open.
    val nextAddressList = buildAddressListForSave(
        addressList(addressListState),
        nextPos = nextPos,
        modifyMode = isModifyMode(editFlagState),
        index = index(selectedIndexState)
    )
    val modalContent = if (isModifyMode(editFlagState)) "确定修改此打卡地点吗" else "确定新增此打卡地点吗？"
    val successText = if (isModifyMode(editFlagState)) "修改成功" else "新增成功"

    Uni.showModal(
        title = "提示",
        content = modalContent,
        showCancel = true,
        confirmText = "确定",
        onResult = onResult@{ res ->
            if (!res.confirm) {
                return@onResult
            }
            coroutineScope.launch {
                submitSetting(
                    logger = logger,
                    groupIdState = groupIdState,
                    settingState = settingState,
                    addressListState = addressListState,
                    onClickState = onClickState,
                    nextAddressList = nextAddressList,
                    successText = successText
                )
            }
        }
    )
}

private fun deleteLocation(
    editFlagState: MutableState<String>,
    addressListState: MutableState<List<TiandituAttendanceAddressItem>>,
    selectedIndexState: MutableState<Int>,
    coroutineScope: CoroutineScope,
    logger: Logger,
    groupIdState: MutableState<Long>,
    settingState: MutableState<Map<String, Any?>>,
    onClickState: State<() -> Unit>
) {
    // Deletion only applies when an existing entry is being edited.
    if (!isModifyMode(editFlagState)) {
        return
    }
    val list = addressList(addressListState)
    val index = index(selectedIndexState)
    // An out-of-range index returns with no prompt and no request.
    if (index < 0 || index >= list.size) {
        return
    }
    // Items are removed by position, not by equality. An identical entry elsewhere in the list is
    // kept.
    val nextAddressList = list.filterIndexed { i, _ -> i != index }

    Uni.showModal(
        title = "提示",
        content = "确定删除此打卡地点吗？",
        showCancel = true,
        confirmText = "确定",
        onResult = onResult@{ res ->
            if (!res.confirm) {
                return@onResult
            }
            coroutineScope.launch {
                submitSetting(
                    logger = logger,
                    groupIdState = groupIdState,
                    settingState = settingState,
                    addressListState = addressListState,
                    onClickState = onClickState,
                    nextAddressList = nextAddressList,
                    successText = "操作成功"
                )
            }
        }
    )
}

private fun openAroundPicker(
    selectSingleState: SelectSingleController,
    viewEventState: MutableState<TiandituAttendanceAddressItem>
) {
    selectSingleState.open(
        SelectSingleOpenParams(
            from = selectedAddress(viewEventState).around.toString(),
            title = "设置打卡距离",
            options = aroundOptions
        )
    )
}

private fun onAroundConfirm(
    viewEventState: MutableState<TiandituAttendanceAddressItem>,
    res: SelectSingleResult
) {
    val around = res.value.asInt()
    // A value that is not above zero leaves the selected radius unchanged.
    if (around > 0) {
        setSelectedAddress(viewEventState, selectedAddress(viewEventState).copy(around = around))
    }
}
