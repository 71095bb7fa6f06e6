package cn.valrorio.book.pages.book.car.getcar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.CarOwnerInfo
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlin.text.Regex

// Page-state helpers of the getcar page: reading and writing state cells, clearing
// callbacks, building and caching the snapshot, navigation, permission and phone
// checks, and sending the save payload.

private fun emptyAction() = Unit

private fun ignoreMapUpdate(name: String, payload: Map<String, Any?>) = Unit

private fun routeStateOf(state: MutableState<GetcarRouteState>) = state.value

private fun bookDataOf(state: MutableState<GetcarBookData>) = state.value

private fun getCarChannel(state: MutableState<String>) = state.value

private fun channelId(state: MutableState<Long>) = state.value

private fun setChannelId(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun ownerInfoOf(state: MutableState<CarOwnerInfo>) = state.value

private fun readPageActive(state: MutableState<Boolean>) = state.value

private fun writePageActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

/**
 * Calls EventUtil.off only when both the id and the event name are set, but always resets both to
 * "", so a second call does nothing.
 */
private fun unregisterChannelCallback(callbackId: MutableState<String>, eventName: MutableState<String>) {
    val callbackIdValue = callbackId.value
    val eventNameValue = eventName.value
    if (callbackIdValue.isNotBlank() && eventNameValue.isNotBlank()) {
        EventUtil.off(callbackIdValue, eventNameValue)
    }
    setChannelCallbackId(callbackId, "")
    setChannelEventName(eventName, "")
}

/**
 * Calls EventUtil.off only when both the id and the event name are set, but always resets both to
 * "", so a second call does nothing.
 */
private fun unregisterWxCallback(callbackId: MutableState<String>, eventName: MutableState<String>) {
    val callbackIdValue = callbackId.value
    val eventNameValue = eventName.value
    if (callbackIdValue.isNotBlank() && eventNameValue.isNotBlank()) {
        EventUtil.off(callbackIdValue, eventNameValue)
    }
    setWxCallbackId(callbackId, "")
    setWxEventName(eventName, "")
}

/**
 * The route state copy gets the same book data, channel, id and owner info as the top-level
 * fields, so the two always agree. Passing arguments lets a caller snapshot values that are not
 * yet written to the state cells.
 */
private fun currentSnapshot(
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    carOwnerInfo: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    bookData: MutableState<GetcarBookData>,
    channel: String = getCarChannel.value,
    channelId: Long = getCarChannelId.value,
    ownerInfo: CarOwnerInfo = carOwnerInfo.value
): GetcarPageSnapshot {
    return GetcarPageSnapshot(
        routeState = routeState.value.copy(
            bookData = bookData.value,
            channel = channel,
            channelId = channelId,
            carOwnerInfo = ownerInfo
        ),
        bookData = bookData.value,
        channel = channel,
        channelId = channelId,
        carOwnerInfo = ownerInfo
    )
}

private fun rememberCurrentState(
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    carOwnerInfo: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    bookData: MutableState<GetcarBookData>
) {
    GetcarPageStateCache.save(
        currentSnapshot(
            getCarChannel = getCarChannel,
            getCarChannelId = getCarChannelId,
            carOwnerInfo = carOwnerInfo,
            routeState = routeState,
            bookData = bookData
        )
    )
}

private fun navigateToChild(
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    carOwnerInfo: MutableState<CarOwnerInfo>,
    routeState: MutableState<GetcarRouteState>,
    bookData: MutableState<GetcarBookData>,
    activeState: MutableState<Boolean>,
    navigateAction: State<(String, Map<String, Any?>) -> Unit>,
    url: String,
    options: Map<String, Any?>,
    mute: Boolean = false
) {
    // Caches the snapshot before navigating, so the values are stored before the child page opens.
    rememberCurrentState(getCarChannel, getCarChannelId, carOwnerInfo, routeState, bookData)
    // Sets the active flag to `mute`, so by default the page counts as inactive while the child
    // page is open.
    writePageActive(activeState, mute)
    navigateAction.value(url, options)
}

private fun leavePage(
    isPageActive: MutableState<Boolean>,
    channelCallbackId: MutableState<String>,
    channelEventName: MutableState<String>,
    wxCallbackId: MutableState<String>,
    wxEventName: MutableState<String>,
    leaveAction: State<() -> Unit>
) {
    // Marks the page inactive and clears the cache before leaving, so a later visit finds no
    // stored snapshot. The leave action runs last.
    writePageActive(isPageActive, false)
    GetcarPageStateCache.clear()
    unregisterChannelCallback(channelCallbackId, channelEventName)
    unregisterWxCallback(wxCallbackId, wxEventName)
    leaveAction.value()
}

private fun checkOverviewAuth(activeAllow: Boolean, routeState: MutableState<GetcarRouteState>): Boolean {
    if (activeAllow) return true
    // Only one modal is shown, in this order: closed first, then viewing as a target member, then
    // the overview ledger.
    if (routeStateOf(routeState).closed) {
        Uni.showModal(content = "该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。", showCancel = false)
    } else if (routeStateOf(routeState).hasTarget) {
        Uni.showModal(content = "您正在以${routeStateOf(routeState).targetName.ifBlank { "目标成员" }}的身份查看车辆无法操作！", showCancel = false)
    } else {
        Uni.showModal(content = "总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。", showCancel = false)
    }
    return false
}

private fun checkModifyPermission(routeState: MutableState<GetcarRouteState>, showToast: Boolean = true): Boolean {
    if (routeStateOf(routeState).ifModify) return true
    if (showToast) Uni.showToast("您暂无修改权限")
    return false
}

private fun guardEdit(activeAllow: Boolean, routeState: MutableState<GetcarRouteState>): Boolean {
    // The `&&` stops early, so no permission toast follows when the overview modal has already
    // been shown.
    return checkOverviewAuth(activeAllow, routeState) && checkModifyPermission(routeState)
}

private fun validatePhone(carOwnerInfo: MutableState<CarOwnerInfo>, showToast: Boolean = true): Boolean {
    val phone = ownerInfoOf(carOwnerInfo).phone.trim()
    // A blank phone counts as valid, so the field is optional.
    if (phone.isBlank()) return true
    // Matches 11 digits after trimming, for example "13912345678" passes and "12912345678" fails.
    val valid = Regex("^1[3-9][0-9]{9}\$").matches(phone)
    if (!valid && showToast) {
        Uni.showToast("请输入正确的手机号")
    }
    return valid
}

private fun emitSavePayload(
    routeState: MutableState<GetcarRouteState>,
    getCarChannel: MutableState<String>,
    getCarChannelId: MutableState<Long>,
    carOwnerInfo: MutableState<CarOwnerInfo>
) {
    // Without a callback id, nothing is sent.
    if (routeStateOf(routeState).callbackId.isBlank()) return

    EventUtil.fire(
        routeStateOf(routeState).callbackId,
        mapOf(
            "getCarChannel" to getCarChannel.value.trim(),
            "getCarChannelId" to channelId(getCarChannelId),
            "carOwnerInfo" to ownerInfoOf(carOwnerInfo).toGetcarPayloadMap()
        )
    )
}
