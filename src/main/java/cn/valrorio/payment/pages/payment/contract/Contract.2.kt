package cn.valrorio.payment.pages.payment.contract

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.payment.components.payfor.PayForOptions
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.ContractItem
import cn.valrorio.payment.models.ContractOmitSetting
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onUnusedEvent(eventName: String, data: Map<*, *>) = Unit

private fun getCurrentUserId(state: MutableLongState) = state.longValue
private fun setCurrentUserId(state: MutableLongState, value: Long) { state.longValue = value }

private fun getRemainingCount(state: MutableIntState) = state.intValue
private fun setRemainingCount(state: MutableIntState, value: Int) { state.intValue = value }

private fun getPageIndex(state: MutableIntState) = state.intValue
private fun getSelectedIndex(state: MutableIntState) = state.intValue
private fun setSelectedIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun getContractItems(state: MutableState<List<ContractItem>>) = state.value
private fun setContractItems(state: MutableState<List<ContractItem>>, value: List<ContractItem>) { state.value = value }

private fun getOmits(state: MutableState<List<ContractOmitSetting>>) = state.value
private fun setOmits(state: MutableState<List<ContractOmitSetting>>, value: List<ContractOmitSetting>) { state.value = value }

private fun isBusy(state: MutableState<Boolean>) = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getStatusText(state: MutableState<String>) = state.value
private fun setStatusText(state: MutableState<String>, value: String) { state.value = value }

private fun getCashierOrderInfo(state: MutableState<CashierOrderInfo>) = state.value
private fun setCashierOrderInfo(state: MutableState<CashierOrderInfo>, value: CashierOrderInfo) { state.value = value }

private fun getProgress(state: MutableFloatState) = state.floatValue

private fun getTabIndex(state: MutableIntState) = state.intValue

private fun getCallbackEventName(state: MutableState<String>) = state.value
private fun setCallbackEventName(state: MutableState<String>, value: String) { state.value = value }

private fun isWaitingPayment(state: MutableState<Boolean>) = state.value
private fun setWaitingPayment(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isPanelVisible(state: MutableState<Boolean>) = state.value
private fun setPanelVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getPayForOptions(state: MutableState<PayForOptions>) = state.value
private fun getReloadVersion(state: MutableIntState) = state.intValue
private fun setReloadVersion(state: MutableIntState, value: Int) { state.intValue = value }

private fun selectedItem(contractItems: MutableState<List<ContractItem>>, selectedIndex: MutableIntState) =
    getContractItems(contractItems).getOrNull(getSelectedIndex(selectedIndex))

/**
 * Keeps the current index when it is still valid; an empty list yields -1, so selectedItem then
 * returns null.
 */
private fun ensureSelection(selectedIndex: MutableIntState, items: List<ContractItem>) {
    val target = when {
        items.isEmpty() -> -1
        getSelectedIndex(selectedIndex) in items.indices -> getSelectedIndex(selectedIndex)
        // With no valid prior selection, the second item is preferred whenever the list has at
        // least two entries; a single-item list falls back to index 0.
        items.lastIndex >= 1 -> 1
        else -> 0
    }
    setSelectedIndex(selectedIndex, target)
}

/**
 * A blank name means nothing is registered, so the call is a no-op and can be repeated safely.
 */
private fun unregisterPaymentCallback(callbackEventName: MutableState<String>) {
    val eventName = callbackEventName.value
    if (eventName.isBlank()) {
        return
    }
    EventUtil.off(eventName)
    setCallbackEventName(callbackEventName, "")
}

private fun doFullReload(
    target: Long,
    scope: CoroutineScope,
    reloadVersion: MutableIntState,
    targetId: Long,
    currentUserId: MutableLongState,
    remainingCount: MutableIntState,
    omits: MutableState<List<ContractOmitSetting>>,
    contractItems: MutableState<List<ContractItem>>,
    selectedIndex: MutableIntState
) {
    // A non-positive target skips the reload entirely, leaving the version unchanged and any
    // running reload still current.
    if (target <= 0L) return
    // Each reload bumps the version; an older coroutine stops as soon as a newer reload has started.
    setReloadVersion(reloadVersion, getReloadVersion(reloadVersion) + 1)
    val localVersion = getReloadVersion(reloadVersion)
    scope.launch {
        // The version is rechecked after every suspending service call, so a superseded reload
        // never writes state after a newer one has begun.
        if (getReloadVersion(reloadVersion) != localVersion) return@launch
        setCurrentUserId(currentUserId, userService.runtimeUserId)
        if (getReloadVersion(reloadVersion) != localVersion) return@launch
        setRemainingCount(remainingCount, paymentService.getContractCount(target, targetId).toInt())
        if (getReloadVersion(reloadVersion) != localVersion) return@launch
        setOmits(omits, paymentService.getContractOmitSettings(target))
        if (getReloadVersion(reloadVersion) != localVersion) return@launch
        val freshItems = paymentService.getContractItems()
        // Items and selection are applied together only after the final check, so the list and the
        // selected index come from the same reload.
        if (getReloadVersion(reloadVersion) != localVersion) return@launch
        setContractItems(contractItems, freshItems)
        ensureSelection(selectedIndex, freshItems)
    }
}

private fun handleOmitRefresh(
    target: Long,
    scope: CoroutineScope,
    reloadVersion: MutableIntState,
    targetId: Long,
    currentUserId: MutableLongState,
    remainingCount: MutableIntState,
    omits: MutableState<List<ContractOmitSetting>>,
    contractItems: MutableState<List<ContractItem>>,
    selectedIndex: MutableIntState,
    data: Any?
) {
    // A missing or non-map payload becomes empty, so the target lookup sees no value and only an
    // event naming this exact target triggers a reload.
    val payload = data.asMap() ?: emptyMap()
    val nextId = payload["target"].asLong()
    if (nextId == target) {
        doFullReload(target, scope, reloadVersion, targetId, currentUserId, remainingCount, omits, contractItems, selectedIndex)
    }
}

private fun loadCountAndSettings(
    target: Long,
    scope: CoroutineScope,
    targetId: Long,
    remainingCount: MutableIntState,
    omits: MutableState<List<ContractOmitSetting>>
) {
    // Unlike a full reload, this path has no version check, so its results can land after a newer
    // full reload.
    if (target <= 0L) return
    scope.launch {
        setRemainingCount(remainingCount, paymentService.getContractCount(target, targetId).toInt())
        setOmits(omits, paymentService.getContractOmitSettings(target))
    }
}

private fun registerPaymentCallback(
    callbackEventName: MutableState<String>,
    waitingPayment: MutableState<Boolean>,
    statusText: MutableState<String>,
    cashierOrderInfo: MutableState<CashierOrderInfo>,
    target: Long,
    scope: CoroutineScope,
    targetId: Long,
    remainingCount: MutableIntState,
    omits: MutableState<List<ContractOmitSetting>>,
    eventName: String
) {
    // Any earlier listener is removed first, so at most one payment callback is registered through
    // this state at a time.
    unregisterPaymentCallback(callbackEventName)
    setCallbackEventName(callbackEventName, eventName)
    setWaitingPayment(waitingPayment, true)
    EventUtil.on(eventName) { data ->
        val payload = data.asMap() ?: emptyMap()
        // When the payload has no trade status, the current status text is kept.
        val text = payload["tradeStatus"].asText(getStatusText(statusText))
        val order = payload["order"].asMap()
        if (order != null) {
            // The existing pid is carried into the rebuilt order info, since the event payload
            // only supplies the order map.
            setCashierOrderInfo(cashierOrderInfo, CashierOrderInfo(order, getCashierOrderInfo(cashierOrderInfo).pid))
        }
        setStatusText(statusText, text)
        // Either an explicit success flag or the completed status text counts as a finished
        // payment, and either one refreshes the count and omit settings.
        if (payload["success"].asBool() || text == "已完成") {
            loadCountAndSettings(target, scope, targetId, remainingCount, omits)
        }
        // Any event ends the wait and unregisters the listener, so a callback fires at most once
        // per registration.
        setWaitingPayment(waitingPayment, false)
        unregisterPaymentCallback(callbackEventName)
    }
}

private fun noOpAction() = Unit
