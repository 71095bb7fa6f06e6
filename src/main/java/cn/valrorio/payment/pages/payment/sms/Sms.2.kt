package cn.valrorio.payment.pages.payment.sms

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.components.payfor.PayForOptions
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.SmsItem
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asLong
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val LOAD_PARAM_ERROR = "\u9875\u9762\u53c2\u6570\u9519\u8bef"
private const val STATUS_FINISHED = "\u5df2\u5b8c\u6210"

private fun callback() {
    // Intentionally empty page callback hook.
}

private fun callback(k: String, value: Map<String, Any?>) {
    // Intentionally empty event callback hook.
}

private fun getTargetId(state: MutableLongState): Long = state.longValue

private fun getCurrentUserId(state: MutableLongState): Long = state.longValue

private fun getCurrentPage(state: MutableIntState): Int = state.intValue

private fun getSmsCount(state: MutableIntState): Int = state.intValue

private fun getSelectedIndex(state: MutableIntState): Int = state.intValue

private fun getSmsItems(state: MutableState<List<SmsItem>>): List<SmsItem> = state.value

private fun getOmits(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun getOwnerShopCount(state: MutableIntState): Int = state.intValue

private fun getPaymentListening(state: MutableState<Boolean>): Boolean = state.value

private fun setPaymentListening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStatusText(state: MutableState<String>): String = state.value

private fun getCashierOrder(state: MutableState<CashierOrderInfo>): CashierOrderInfo = state.value

private fun getProgress(state: MutableFloatState): Float = state.floatValue

private fun getPageIndex(state: MutableIntState): Int = state.intValue

private fun getPaymentCallbackId(state: MutableState<String>): String = state.value

private fun isPaymentBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setPaymentBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPayForOptions(state: MutableState<PayForOptions>): PayForOptions = state.value

private fun selectedItem(
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
): SmsItem? = getSmsItems(smsItems).getOrNull(getSelectedIndex(selectedIndex))

private fun ensureSelection(
    selectedIndex: MutableIntState,
    smsItems: List<SmsItem>,
) {
    // Keeps a still-valid index. Otherwise it picks index 1 when the list has two or more items, 0
    // for a single item, and -1 for an empty list, which makes selectedItem return null.
    val nextIndex = when {
        smsItems.isEmpty() -> -1
        getSelectedIndex(selectedIndex) in smsItems.indices -> getSelectedIndex(selectedIndex)
        smsItems.lastIndex >= 1 -> 1
        else -> 0
    }
    setSelectedIndex(selectedIndex, nextIndex)
}

private fun unregisterPaymentCallback(callbackId: MutableState<String>) {
    val currentId = getPaymentCallbackId(callbackId)
    // A blank id means nothing is registered, so this can be called repeatedly and is a no-op
    // after the first call.
    if (currentId.isBlank()) {
        return
    }
    EventUtil.off(currentId)
    setPaymentCallbackId(callbackId, "")
}

private fun getReloadVersion(state: MutableIntState): Int = state.intValue

private fun loadPageData(
    scope: kotlinx.coroutines.CoroutineScope,
    reloadVersion: MutableIntState,
    onBack: () -> Unit,
    currentUserId: MutableLongState,
    target: MutableLongState,
    smsCount: MutableIntState,
    omits: MutableState<Set<Long>>,
    ownerShopCount: MutableIntState,
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
    showParamError: Boolean = false,
) {
    // Each load bumps the version and captures it; the coroutine checks it again after every
    // suspending service call, so an older load that finishes late stops before writing state over
    // a newer one.
    setReloadVersion(reloadVersion, getReloadVersion(reloadVersion) + 1)
    val version = getReloadVersion(reloadVersion)
    scope.launch {
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        val userId = userService.runtimeUserId
        setCurrentUserId(currentUserId, userId)
        // A zero or negative target falls back to the signed-in user, so the page shows the
        // current user's own data when no target was passed in.
        val targetId = getTargetId(target).takeIf { it > 0L } ?: userId
        // Neither the passed target nor the user id is positive. Only the first load shows the
        // toast and leaves the page; reloads triggered by events return quietly.
        if (targetId <= 0L) {
            if (showParamError) {
                Uni.showFailToast(LOAD_PARAM_ERROR)
                onBack()
            }
            return@launch
        }
        // Stores the resolved id so later omit-refresh events, which compare against the target,
        // match the fallback user id.
        if (getTargetId(target) != targetId) {
            setTargetId(target, targetId)
        }
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        setSmsCount(smsCount, paymentService.getSmsCount(targetId))
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        setOmits(omits, paymentService.getSmsOmits(targetId).toSet())
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        val currentOwnerShopCount = loadSmsOwnerShopCount(userId)
        setOwnerShopCount(ownerShopCount, currentOwnerShopCount)
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        // Items are keyed by the signed-in user when there is one, not by the target; the target
        // is used only when the user id is not positive.
        val itemUserId = userId.takeIf { it > 0L } ?: targetId
        val loadedItems = paymentService.getSmsItems(itemUserId)
        if (getReloadVersion(reloadVersion) != version) {
            return@launch
        }
        // Items and selection are set together after the last version check, so the selection is
        // always fitted to the list it indexes.
        setSmsItems(smsItems, loadedItems)
        ensureSelection(selectedIndex, loadedItems)
    }
}

private fun handleOmitRefresh(
    target: MutableLongState,
    scope: kotlinx.coroutines.CoroutineScope,
    reloadVersion: MutableIntState,
    onBack: () -> Unit,
    currentUserId: MutableLongState,
    smsCount: MutableIntState,
    omits: MutableState<Set<Long>>,
    ownerShopCount: MutableIntState,
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
    value: Any?,
) {
    val eventTargetId = value.asMap()?.get("target").asLong()
    // Refreshes only for events about the target shown on this page. A missing or unreadable
    // target in the payload does not match a positive stored target.
    if (eventTargetId != getTargetId(target)) {
        return
    }
    loadPageData(scope, reloadVersion, onBack, currentUserId, target, smsCount, omits, ownerShopCount, smsItems, selectedIndex)
}

private fun registerPaymentCallback(
    callbackId: MutableState<String>,
    listening: MutableState<Boolean>,
    statusText: MutableState<String>,
    cashierOrder: MutableState<CashierOrderInfo>,
    scope: kotlinx.coroutines.CoroutineScope,
    reloadVersion: MutableIntState,
    onBack: () -> Unit,
    currentUserId: MutableLongState,
    target: MutableLongState,
    smsCount: MutableIntState,
    omits: MutableState<Set<Long>>,
    ownerShopCount: MutableIntState,
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
    eventName: String,
) {
    // Drops any earlier listener first, so at most one payment listener stays registered and its
    // id is the one stored.
    unregisterPaymentCallback(callbackId)
    setPaymentCallbackId(callbackId, eventName)
    setPaymentBusy(listening, true)
    EventUtil.on(eventName) { value ->
        handlePaymentResult(
            statusText = statusText,
            cashierOrder = cashierOrder,
            scope = scope,
            reloadVersion = reloadVersion,
            onBack = onBack,
            currentUserId = currentUserId,
            target = target,
            smsCount = smsCount,
            omits = omits,
            ownerShopCount = ownerShopCount,
            smsItems = smsItems,
            selectedIndex = selectedIndex,
            listening = listening,
            callbackId = callbackId,
            value = value
        )
    }
}

private fun handlePaymentResult(
    statusText: MutableState<String>,
    cashierOrder: MutableState<CashierOrderInfo>,
    scope: kotlinx.coroutines.CoroutineScope,
    reloadVersion: MutableIntState,
    onBack: () -> Unit,
    currentUserId: MutableLongState,
    target: MutableLongState,
    smsCount: MutableIntState,
    omits: MutableState<Set<Long>>,
    ownerShopCount: MutableIntState,
    smsItems: MutableState<List<SmsItem>>,
    selectedIndex: MutableIntState,
    listening: MutableState<Boolean>,
    callbackId: MutableState<String>,
    value: Any?,
) {
    val payload = value.asMap() ?: emptyMap()
    // A missing tradeStatus keeps the current status text instead of clearing it.
    val tradeStatus = payload["tradeStatus"].asText(getStatusText(statusText))
    val orderPayload = payload["order"].asMap()
    if (orderPayload != null) {
        // The order is rebuilt from the event payload but keeps the existing pid.
        setCashierOrder(cashierOrder, CashierOrderInfo(orderPayload, getCashierOrder(cashierOrder).pid))
    }
    setStatusText(statusText, tradeStatus)
    // Either an explicit success flag or the finished status counts as paid; only then are the
    // counts and items reloaded.
    val isSuccess = payload["success"].asBool() ||
        tradeStatus == STATUS_FINISHED
    if (isSuccess) {
        loadPageData(scope, reloadVersion, onBack, currentUserId, target, smsCount, omits, ownerShopCount, smsItems, selectedIndex)
    }
    // Busy is cleared and the listener removed on every result, success or not, so one payment
    // event ends the listening.
    setPaymentBusy(listening, false)
    unregisterPaymentCallback(callbackId)
}
