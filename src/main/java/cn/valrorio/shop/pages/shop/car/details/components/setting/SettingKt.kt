package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch

private val settingLogger = Logger("ShopCarSetting")

private fun currentBill(state: MutableState<SettingBill>): SettingBill = state.value

private fun updateBill(state: MutableState<SettingBill>, transform: (SettingBill) -> SettingBill) {
    setBill(state, transform(currentBill(state)))
}

private fun notifyCarsChanged(state: MutableState<SettingBill>, refreshInfo: Boolean = true) {
    val payload = currentBill(state).refreshPayload()
    EventUtil.fire("shop.car.upt", payload)
    if (refreshInfo) {
        EventUtil.fire("details-updateInfo", payload)
    }
}

private fun notifyRefreshSorted(state: MutableState<SettingBill>, toBottom: Boolean) {
    val payload = mapOf(
        "refresh" to true,
        "sbId" to currentBill(state).sbId,
        "saleStatus" to currentBill(state).saleStatus,
    )
    // Sticky, so a list that subscribes after this fires still gets the re-sort request.
    EventUtil.fireSticky(if (toBottom) "shop.car.toBottom" else "shop.car.toTop", payload)
}

private fun notifyCarDeleted(state: MutableState<SettingBill>) {
    val payload = mapOf(
        "refresh" to true,
        "sbId" to currentBill(state).sbId,
        "saleStatus" to currentBill(state).saleStatus,
    )
    EventUtil.fire("shop.car.del", payload)
}

// Registers a one-shot listener under a unique event name and returns that name.
private fun createTempCallback(
    tempEvents: SnapshotStateList<String>,
    prefix: String,
    handler: (Map<String, Any?>) -> Unit,
): String {
    // Time plus the current list size keeps names distinct when two callbacks are created in the
    // same millisecond.
    val eventName = "$prefix-${System.currentTimeMillis()}-${tempEvents.size}"
    tempEvents.add(eventName)
    // One-shot: the handler runs once, then the listener is removed and its name dropped from
    // tempEvents, so tempEvents holds only callbacks still waiting.
    EventUtil.on(eventName) { data ->
        handler(data.asMap().orEmpty())
        EventUtil.off(eventName)
        tempEvents.remove(eventName)
    }
    return eventName
}

private fun showAlert(msg: String) {
    Uni.showModal(content = msg, showCancel = false, confirmText = "确定")
}

private fun showConfirm(msg: String, confirmText: String = "确定", onConfirm: () -> Unit) {
    Uni.showModal(content = msg, confirmText = confirmText) { result ->
        if (result.confirm) onConfirm()
    }
}

private fun cacheScrollPosition(key: String, listState: LazyListState) {
    SettingScrollMemory.set(key, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
}

private fun ensureUserId(): Long {
    val userId = userService.runtimeUserId
    // The id is returned even when invalid; every caller must check it is above 0 before using it.
    if (userId <= 0L) Uni.showToast("用户信息缺失，请重新登录")
    return userId
}

private fun makePhoneCall(phone: String) {
    // Surrounding whitespace is dropped; a blank number shows a toast instead of dialling.
    val trimmed = phone.trim()
    if (trimmed.isBlank()) {
        Uni.showToast("无法拨打")
        return
    }
    Uni.makePhoneCall(trimmed)
}

private fun checkPermission(isShopAdmin: Boolean, isLedgerMember: Boolean, state: MutableState<SettingBill>): Boolean {
    if (!isShopAdmin) {
        showAlert("您不是店铺管理员！无法修改！")
        return false
    }
    // The ledger-membership check applies only to cars whose source type is "账本"; other sources
    // need only shop-admin rights.
    if (currentBill(state).from.type == "账本" && !isLedgerMember) {
        showAlert("您不是该车辆所在账本成员！无法修改！")
        return false
    }
    return true
}

private fun updatePrice(
    keyboardController: KeyboardCustomController,
    isShopAdmin: Boolean,
    isLedgerMember: Boolean,
    state: MutableState<SettingBill>,
    scope: kotlinx.coroutines.CoroutineScope,
    shop: SettingShop,
    title: String,
    value: String,
    digitOnly: Boolean,
    validate: (String) -> String?,
    field: String,
    toastText: String,
    onUpdated: (String) -> Unit,
) {
    if (!checkPermission(isShopAdmin, isLedgerMember, state)) return
    keyboardController.open(
        KeyboardCustomOptions(
            panelType = KeyboardCustomPanelType.NUMX,
            defaultType = KeyboardCustomInputType.DIGITX,
            defaultValue = value,
            title = title,
            zoomUnit = "万元",
            digitOnly = digitOnly,
            failCallback = false,
            sysCallback = { input ->
                val newValue = input.trim()
                val error = validate(newValue)
                if (error != null) {
                    showAlert(error)
                } else {
                    val userId = ensureUserId()
                    // A missing user already produced a toast in ensureUserId, so the save is
                    // skipped without another message.
                    if (userId > 0L) {
                        scope.launch {
                            savePrice(
                                keyboardController = keyboardController,
                                field = field,
                                userId = userId,
                                shop = shop,
                                value = newValue,
                                state = state,
                                toastText = toastText,
                                onUpdated = onUpdated,
                            )
                        }
                    }
                }
            },
        ),
    )
}

private fun modifyPriceType(
    scope: kotlinx.coroutines.CoroutineScope,
    shop: SettingShop,
    state: MutableState<SettingBill>,
    priceType: Int,
    modifyAll: Boolean,
    hall: Boolean,
) {
    val userId = ensureUserId()
    if (userId <= 0L) return
    // hall picks the hall price field and modifyAll picks the shop-wide endpoint; each of the four
    // combinations has its own URL.
    val url = when {
        hall && modifyAll -> "stores/modify/shop/hallPriceType"
        hall -> "stores/modify/hallPriceType"
        modifyAll -> "stores/modify/shop/priceType"
        else -> "stores/modify/priceType"
    }
    scope.launch {
        Uni.showLoading("请稍候...")
        // Any thrown request error goes to onFailure, and the loading overlay is hidden on every
        // path.
        runCatching {
            httpManager.post(
                url,
                mapOf(
                    "userId" to userId,
                    "sbId" to currentBill(state).sbId,
                    "storeId" to shop.storeId,
                    "priceType" to priceType,
                ),
            )
        }.onSuccess { res ->
            Uni.hideLoading()
            if (res.responseCode() == 200) {
                // Only the field that was edited changes; the other price type keeps its current
                // value.
                updateBill(state) {
                    it.copy(
                        priceType = if (hall) it.priceType else priceType.toString(),
                        hallPriceType = if (hall) priceType.toString() else it.hallPriceType,
                    )
                }
                // Fired after the bill is updated, so the event payload carries the new price
                // type.
                notifyCarsChanged(state)
                Uni.showSuccessToast("修改成功")
            } else {
                Uni.showFailToast(res.responseMsg("修改失败"))
            }
        }.onFailure { error ->
            Uni.hideLoading()
            settingLogger.error("[Setting] modify priceType failed", error.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun handlePriceTypeResult(
    scope: kotlinx.coroutines.CoroutineScope,
    shop: SettingShop,
    state: MutableState<SettingBill>,
    data: Any?,
    hall: Boolean,
) {
    val map = data.asMap() ?: return
    // A picker result without priceType changes nothing and sends no request.
    if (!map.containsKey("priceType")) return
    modifyPriceType(
        scope = scope,
        shop = shop,
        state = state,
        priceType = map["priceType"].asInt(),
        modifyAll = map["modifyAll"].asBoolean(),
        hall = hall,
    )
}

private fun openPriceTypePicker(
    keyboardController: KeyboardCustomController,
    hallPriceTypeEvent: String,
    priceTypeEvent: String,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    modifyAll: Boolean,
    isShopAdmin: Boolean,
    isLedgerMember: Boolean,
    state: MutableState<SettingBill>,
    hall: Boolean,
) {
    // Both the system keyboard and the custom keyboard are closed before the permission check, so
    // neither stays open behind an alert or the picker page.
    Uni.hideKeyboard()
    keyboardController.close()
    if (!checkPermission(isShopAdmin, isLedgerMember, state)) return
    val event = if (hall) hallPriceTypeEvent else priceTypeEvent
    onNavigate(
        "pages/book/car/price-type/price-type",
        mapOf(
            "event" to event,
            "priceType" to (if (hall) currentBill(state).hallPriceType else currentBill(state).priceType).asInt(),
            "modifyAll" to modifyAll,
            "isShop" to true,
        ),
    )
}
