/*
 * Drives the settings section of a shop car detail page. The helpers check permission, open
 * keyboards, pickers or other pages, post changes to the server, write the result into the shared
 * MutableState<SettingBill> and then broadcast events through EventUtil so other screens refresh.
 * Writes usually follow one order: checkPermission, then ensureUserId, then a coroutine on the
 * given scope that shows loading, posts, hides loading, and on code 200 copies the bill and calls
 * notifyCarsChanged. Report pages answer through one-shot event names tracked in a
 * SnapshotStateList. The LazyListScope builders and small composables at the end render the
 * section's cards and rows.
 */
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
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.pages.shop.car.details.components.agency.Agency
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import cn.valrorio.shop.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon

/**
 * Reads state.value on every call, so each caller sees the bill as it is at that moment, not a
 * copy captured earlier.
 */
private fun currentBill(state: MutableState<SettingBill>): SettingBill = state.value

/**
 * Read, transform and write are separate steps, and the whole bill value is replaced. The
 * transform must return a new SettingBill, usually through copy, so observers of the state see the
 * change.
 */
internal fun updateBill(state: MutableState<SettingBill>, transform: (SettingBill) -> SettingBill) {
    state.value = transform(currentBill(state))
}

/**
 * Both events carry the same payload object. "shop.car.upt" is always fired, while
 * "details-updateInfo" is fired only when refreshInfo is true, which is the default.
 */
internal fun notifyCarsChanged(state: MutableState<SettingBill>, refreshInfo: Boolean = true) {
    val payload = currentBill(state).refreshPayload()
    EventUtil.fire("shop.car.upt", payload)
    if (refreshInfo) {
        EventUtil.fire("details-updateInfo", payload)
    }
}

/**
 * Sends refresh=true plus the bill's sbId and saleStatus through fireSticky rather than fire.
 * toBottom=true selects "shop.car.toBottom" and false selects "shop.car.toTop".
 */
internal fun notifyRefreshSorted(state: MutableState<SettingBill>, toBottom: Boolean) {
    val payload = mapOf(
        "refresh" to true,
        "sbId" to currentBill(state).sbId,
        "saleStatus" to currentBill(state).saleStatus,
    )
    EventUtil.fireSticky(if (toBottom) "shop.car.toBottom" else "shop.car.toTop", payload)
}

/**
 * Uses the same payload shape as notifyRefreshSorted but sends it with a plain fire on
 * "shop.car.del".
 */
internal fun notifyCarDeleted(state: MutableState<SettingBill>) {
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
    // The name joins the prefix, the current time and the list size at the moment of the call. Two
    // calls in the same millisecond with prefix "report" and an empty list give "report-T-0" and
    // then "report-T-1".
    val eventName = "$prefix-${System.currentTimeMillis()}-${tempEvents.size}"
    // The name is recorded before the listener is registered, so the caller's list holds every
    // name whose listener has not yet fired.
    tempEvents.add(eventName)
    // The handler gets the data as a map, or an empty map when the data is not a map. The listener
    // then removes itself and drops its name, so it runs for one event only.
    EventUtil.on(eventName) { data ->
        handler(data.asMap().orEmpty())
        EventUtil.off(eventName)
        tempEvents.remove(eventName)
    }
    // The returned name is what the opened page receives as its "event" parameter in
    // openReportModify.
    return eventName
}

internal fun showAlert(msg: String) {
    // Shows a modal with a single confirm button, so it can only be dismissed.
    Uni.showModal(content = msg, showCancel = false, confirmText = "确定")
}

/**
 * onConfirm runs only when the modal reports confirm. Cancelling does nothing.
 */
internal fun showConfirm(msg: String, confirmText: String = "确定", onConfirm: () -> Unit) {
    Uni.showModal(content = msg, confirmText = confirmText) { result ->
        if (result.confirm) onConfirm()
    }
}

/**
 * Saves the first visible item index and its pixel offset under the key before a navigation leaves
 * the list.
 */
private fun cacheScrollPosition(key: String, listState: LazyListState) {
    SettingScrollMemory.set(key, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
}

/**
 * Returns the id even when it is zero or negative; the toast is only a side effect. Every caller
 * here tests the result for > 0 before posting.
 */
internal fun ensureUserId(): Long {
    val userId = userService.runtimeUserId
    if (userId <= 0L) Uni.showToast("用户信息缺失，请重新登录")
    return userId
}

/**
 * The phone number is trimmed first. A blank number shows a toast and dials nothing.
 */
internal fun makePhoneCall(phone: String) {
    val trimmed = phone.trim()
    if (trimmed.isBlank()) {
        Uni.showToast("无法拨打")
        return
    }
    Uni.makePhoneCall(trimmed)
}

/**
 * Checks run in order: the first flag must be true, and when the bill's from.type is exactly "账本"
 * the second flag must be true too. Each failure shows its own alert and returns false. Callers
 * pass different flags in these positions, for example canEdit/canSave or isOwnerShop/canContact.
 */
private fun checkPermission(isShopAdmin: Boolean, isLedgerMember: Boolean, state: MutableState<SettingBill>): Boolean {
    if (!isShopAdmin) {
        showAlert("您不是店铺管理员！无法修改！")
        return false
    }
    if (currentBill(state).from.type == "账本" && !isLedgerMember) {
        showAlert("您不是该车辆所在账本成员！无法修改！")
        return false
    }
    return true
}

/**
 * Opens the numeric keyboard in 万元 with the current value. On confirm the input is trimmed and
 * passed to validator, which returns an error text or null. Only when it returns null and the user
 * id is positive is UpdatePriceTask run on the scope.
 */
internal fun updatePrice(
    controller: KeyboardCustomController,
    canEdit: Boolean,
    canSave: Boolean,
    state: MutableState<SettingBill>,
    scope: kotlinx.coroutines.CoroutineScope,
    shop: SettingShop,
    title: String,
    value: String,
    flag: Boolean,
    validator: (String) -> String?,
    url: String,
    responseKey: String?,
    save: (String) -> Unit,
) {
    if (!checkPermission(canEdit, canSave, state)) return
    controller.open(
        KeyboardCustomOptions(
            type = KeyboardCustomPanelType.NUMX,
            inputType = KeyboardCustomInputType.DIGITX,
            defaultValue = value,
            title = title,
            unit = "万元",
            // flag: digits only, no X key
            showX = !flag,
            onConfirm = { input ->
                val newValue = input.trim()
                val error = validator(newValue)
                if (error != null) {
                    showAlert(error)
                } else {
                    val userId = ensureUserId()
                    if (userId > 0L) {
                        scope.launch {
                            UpdatePriceTask(controller, url, userId, shop, newValue, state, responseKey, save).run()
                        }
                    }
                }
            },
        ),
    )
}

/**
 * Sends the new price type for this bill. modifyAll and hall together choose one of four
 * endpoints. On success only the field matching hall is written locally.
 */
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
    // Examples: hall=true, modifyAll=true gives "stores/modify/shop/hallPriceType", and
    // hall=false, modifyAll=false gives "stores/modify/priceType".
    val url = when {
        hall && modifyAll -> "stores/modify/shop/hallPriceType"
        hall -> "stores/modify/hallPriceType"
        modifyAll -> "stores/modify/shop/priceType"
        else -> "stores/modify/priceType"
    }
    scope.launch {
        Uni.showLoading("请稍候...")
        // runCatching wraps only the post, and hideLoading is called on both the success and the
        // failure path.
        runCatching {
            httpManager.post<Map<String, Any?>>(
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
            // Stores the int as a string in one field. With priceType=2 and hall=true,
            // hallPriceType becomes "2" and priceType keeps its old value.
            if (res.responseCode() == 200) {
                updateBill(state) {
                    it.copy(
                        priceType = if (hall) it.priceType else priceType.toString(),
                        hallPriceType = if (hall) priceType.toString() else it.hallPriceType,
                    )
                }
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

/**
 * Ignores the payload when it is not a map or has no "priceType" key. Otherwise it passes the
 * priceType and modifyAll values on to modifyPriceType.
 */
internal fun handlePriceTypeResult(
    scope: kotlinx.coroutines.CoroutineScope,
    shop: SettingShop,
    state: MutableState<SettingBill>,
    data: Any?,
    hall: Boolean,
) {
    val map = data.asMap() ?: return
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

/**
 * Hides the system keyboard and closes the custom keyboard before the permission check, so no
 * input panel is left open. It then opens the price-type page with the current value and with the
 * event name that matches hall.
 */
internal fun openPriceTypePicker(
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

/**
 * Shared logger for the failure paths of the network calls in this section.
 */
internal val settingLogger = Logger("ShopCarSetting")

internal fun confirmTransferTimes(
    scope: CoroutineScope,
    state: MutableState<SettingBill>,
    result: SelectSingleResult
) {
    // Prefers the option label and falls back to its value. When both are blank the method returns
    // without posting.
    val value = result.label.trim().ifBlank { result.value.trim() }
    if (value.isBlank()) return
    val userId = ensureUserId()
    if (userId <= 0L) return

    scope.launch {
        Uni.showLoading("请稍候...")
        val res = try {
            httpManager.post<Map<String, Any?>>(
                "bill/modify/transferTimes",
                mapOf(
                    "userId" to userId,
                    "billId" to state.value.billId,
                    "bookId" to state.value.bookId,
                    "transferTimes" to value,
                )
            ) as Map<String, Any?>
        } catch (e: Throwable) {
            Uni.hideLoading()
            settingLogger.error("[Setting] modify transferTimes failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
            // Leaves the coroutine after hiding loading, so the response handling below never runs
            // without a response.
            return@launch
        }
        Uni.hideLoading()

        if (res.responseCode() == 200) {
            // Keeps the response's data when it is a non-blank string, otherwise the sent value.
            // For example, sent "1" with blank data leaves transferTimes as "1".
            updateBill(state) { it.copy(transferTimes = res["data"].asString(value).ifBlank { value }) }
            notifyCarsChanged(state)
            Uni.showSuccessToast("修改成功")
        } else {
            Uni.showFailToast(res.responseMsg("修改失败"))
        }
    }
}

/**
 * After the permission check, the method opens nothing when firstLicenceDate is exactly "新车未上牌".
 * The picker lists the labels of BillData.transferTimes and starts at the current value;
 * confirmTransferTimes then sends the chosen label.
 */
internal fun openTransferTimesPicker(
    controller: SelectSingleController,
    isOwnerShop: Boolean,
    canContact: Boolean,
    state: MutableState<SettingBill>
) {
    Uni.hideKeyboard()
    if (!checkPermission(isOwnerShop, canContact, state)) return
    if (state.value.firstLicenceDate == "新车未上牌") return
    controller.open(
        SelectSingleOpenParams(
            state.value.transferTimes,
            "过户次数",
            BillData.transferTimes.map { it.label },
        )
    )
}

/**
 * Posts only the bill's sbId and lets the server flip the flag. The new value is read from the
 * response, with the negation of the current flag passed as the fallback.
 */
internal fun toggleTransferTimesVisible(
    scope: CoroutineScope,
    isOwnerShop: Boolean,
    canContact: Boolean,
    state: MutableState<SettingBill>
) {
    if (!checkPermission(isOwnerShop, canContact, state)) return
    val userId = ensureUserId()
    if (userId <= 0L) return

    scope.launch {
        Uni.showLoading("请稍候...")
        val res = try {
            httpManager.post<Map<String, Any?>>(
                "stores/modify/transferTimesStatus",
                mapOf("userId" to userId, "sbId" to state.value.sbId)
            ) as Map<String, Any?>
        } catch (e: Throwable) {
            Uni.hideLoading()
            settingLogger.error("[Setting] modify transferTimes status failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
            return@launch
        }
        Uni.hideLoading()

        if (res.responseCode() == 200) {
            // With showTransferTimes=true and data that cannot be read, next becomes false and the
            // toast shows "已关闭".
            val next = res["data"].asBoolean(!state.value.showTransferTimes)
            updateBill(state) { it.copy(showTransferTimes = next) }
            notifyCarsChanged(state)
            Uni.showSuccessToast(if (next) "已开启" else "已关闭")
        } else {
            Uni.showFailToast(res.responseMsg("修改失败"))
        }
    }
}

/**
 * After the permission check, opens the remarks page with the bill's sbId, storeId and
 * agencyRemarks.
 */
internal fun openRemarks(
    openPage: (String, Map<String, Any?>) -> Unit,
    isOwnerShop: Boolean,
    canContact: Boolean,
    state: MutableState<SettingBill>
) {
    if (!checkPermission(isOwnerShop, canContact, state)) return
    openPage(
        "pages/shop/car/remarks/remarks",
        mapOf(
            "sbId" to state.value.sbId,
            "storeId" to state.value.storeId,
            "agencyRemarks" to state.value.agencyRemarks,
        )
    )
}

/**
 * After the permission check, passes the whole bill as its route map to the introduce page.
 */
internal fun openIntroduce(
    openPage: (String, Map<String, Any?>) -> Unit,
    isOwnerShop: Boolean,
    canContact: Boolean,
    state: MutableState<SettingBill>
) {
    if (!checkPermission(isOwnerShop, canContact, state)) return
    openPage("pages/shop/car/introduce/introduce", state.value.toRouteMap())
}

/**
 * Runs no permission check. type is "设置" for the owner shop and "查看" otherwise, and readOnly is
 * sent under "modifyAuth" as it is given.
 */
internal fun openStages(
    openPage: (String, Map<String, Any?>) -> Unit,
    readOnly: Boolean,
    state: MutableState<SettingBill>,
    isOwnerShop: Boolean
) {
    openPage(
        "pages/shop/car/stages/stages",
        mapOf(
            "bill" to state.value.toRouteMap(),
            "type" to if (isOwnerShop) "设置" else "查看",
            "modifyAuth" to readOnly,
        )
    )
}

/**
 * Blocks only when saleStatus is exactly "已售". Otherwise it sends the shop and a one-element list
 * holding this bill.
 */
internal fun openSend(openPage: (String, Map<String, Any?>) -> Unit, shop: SettingShop, state: MutableState<SettingBill>) {
    if (state.value.saleStatus == "已售") {
        Uni.showToast("已售车辆不能发送")
        return
    }
    openPage(
        "pages/shop/car/share/stores/stores",
        mapOf(
            "shop" to shop.toRouteMap(),
            "list" to listOf(state.value.toRouteMap()),
        )
    )
}

/**
 * A blank value shows emptyAlertText and neither caches the scroll position nor navigates.
 * Otherwise the value goes under the caller's key, next to billId.
 */
internal fun openSimpleReport(
    openPage: (String, Map<String, Any?>) -> Unit,
    cacheKey: String,
    listState: LazyListState,
    state: MutableState<SettingBill>,
    path: String,
    key: String,
    value: String,
    emptyAlertText: String
) {
    if (value.trim().isBlank()) {
        showAlert(emptyAlertText)
        return
    }
    cacheScrollPosition(cacheKey, listState)
    openPage(
        path,
        mapOf(
            "billId" to state.value.billId,
            key to value,
        )
    )
}

internal fun openReportModify(
    openPage: (String, Map<String, Any?>) -> Unit,
    cacheKey: String,
    listState: LazyListState,
    state: MutableState<SettingBill>,
    eventCallbacks: SnapshotStateList<String>,
    path: String,
    key: String,
    value: String,
    eventPrefix: String
) {
    // The scroll position is cached before the callback is registered and before navigation, so
    // the list can be put back when the report page returns.
    cacheScrollPosition(cacheKey, listState)
    // Applies the value sent back by the report page to the matching bill field.
    val callback = createTempCallback(eventCallbacks, eventPrefix) { payload ->
        val modifiedValue = payload[key].asString(payload["value"].asString())
        // "maintenanceUrl" and "maintenance" both write maintenance. An unknown key leaves the
        // bill as it is, yet notifyCarsChanged below still fires.
        updateBill(state) { oldValue ->
            when (key) {
                "maintenanceUrl", "maintenance" -> oldValue.copy(maintenance = modifiedValue)
                "batteryReport" -> oldValue.copy(batteryReport = modifiedValue)
                "mileagerecord" -> oldValue.copy(mileagerecord = modifiedValue)
                "claimSettlement" -> oldValue.copy(claimSettlement = modifiedValue)
                else -> oldValue
            }
        }
        notifyCarsChanged(state)
    }
    val params = mapOf(
        "type" to "修改",
        "billId" to state.value.billId,
        "bookId" to state.value.bookId,
        key to value,
        "canModifyInfo" to true,
        "modifyMaintenance" to true,
        "event" to callback,
    )
    openPage(path, params)
}

/**
 * Unlike the other setters here, "showZdj" is used only when "value" is absent or null; a blank
 * "value" still wins.
 */
internal fun setShowZdj(state: MutableState<SettingBill>, payload: Any?) {
    val map = payload.asMap().orEmpty()
    updateBill(state) {
        it.copy(
            showZdj = (map["value"] ?: map["showZdj"]).asBoolean(),
        )
    }
}

/**
 * Uses "value" when it is non-blank, otherwise "showDownPayment".
 */
internal fun setDownPaymentValue(state: MutableState<SettingBill>, payload: Any?) {
    updateBill(state) {
        it.copy(
            showDownPayment = payload.asMapValue("value")?.takeIf { value -> value.isNotBlank() }
                ?: payload.asMapValue("showDownPayment"),
        )
    }
}

/**
 * Example: value "" and maintenanceUrl "" with maintenance "x" gives "x". Blank results are
 * skipped at each of the first two steps.
 */
internal fun setMaintenanceUrl(state: MutableState<SettingBill>, payload: Any?) {
    updateBill(state) {
        it.copy(
            // Falls back from "value" to "maintenanceUrl", then to "maintenance".
            maintenance = (payload.asMapValue("value").takeIf { value -> value.isNotBlank() }
                ?: payload.asMapValue("maintenanceUrl")).takeIf { value -> value.isNotBlank() }
                ?: payload.asMapValue("maintenance"),
        )
    }
}

/**
 * Same fallback as setDownPaymentValue, from "value" to "claimSettlement".
 */
internal fun setClaimSettlement(state: MutableState<SettingBill>, payload: Any?) {
    updateBill(state) {
        it.copy(
            claimSettlement = payload.asMapValue(
                "value"
            )?.takeIf { value -> value.isNotBlank() }
                ?: payload.asMapValue("claimSettlement"),
        )
    }
}

internal fun setBatteryReport(state: MutableState<SettingBill>, payload: Any?) {
    updateBill(state) {
        it.copy(
            batteryReport = payload.asMapValue("value")?.takeIf { value -> value.isNotBlank() }
                ?: payload.asMapValue("batteryReport"),
        )
    }
}

/**
 * Same fallback, from "value" to "mileagerecord". The inner it refers to the string, while the
 * outer it in copy is the bill.
 */
internal fun setMileageRecord(state: MutableState<SettingBill>, payload: Any?) {
    updateBill(state) {
        val value = payload.asMapValue("value")?.takeIf { it.isNotBlank() }
            ?: payload.asMapValue("mileagerecord")
        it.copy(mileagerecord = value)
    }
}

/**
 * The primary result changes priceType (hall=false); the secondary result below changes
 * hallPriceType (hall=true).
 */
internal fun onPriceTypePrimaryResult(
    scope: CoroutineScope,
    shop: SettingShop,
    state: MutableState<SettingBill>,
    payload: Any?,
) {
    handlePriceTypeResult(scope, shop, state, payload, false)
}

internal fun onPriceTypeSecondaryResult(
    scope: CoroutineScope,
    shop: SettingShop,
    state: MutableState<SettingBill>,
    payload: Any?,
) {
    handlePriceTypeResult(scope, shop, state, payload, true)
}

/**
 * Adds one card, 10dp from the item above. The click lambda is remembered and rebuilt only when
 * state, startingCallPage or shop changes.
 */
fun LazyListScope.settingSendCarItem(
    state: MutableState<SettingBill>,
    startingCallPage: (SettingShop, MutableState<SettingBill>) -> Unit,
    shop: SettingShop
) {
    item {
        SettingCard(
            10
        ) {
            val callPage = remember(state, startingCallPage, shop) { { startingCallPage(shop, state) } }
            ArrowRow(title = "发送车辆", onClick = callPage)
        }
    }
}

/**
 * 货主信息小卡片
 */
fun LazyListScope.settingOwnerItem(
    state: MutableState<SettingBill>
) {
    // Reading state.value during composition recomposes the card when the bill changes. The click
    // reads state.value again, so it dials the current phone even though the lambda is keyed only
    // on state.
    item {
        val contract = state.value
        val onClick = remember(state) { { makePhoneCall(state.value.fromPerson.phone) } }
        OwnerCard(bill = contract, onPhoneClick = onClick, modifier = Modifier.padding(top = 15.dp))
    }
}

/**
 * Builds the same card and row as settingSendCarItem.
 */
fun LazyListScope.settingSecondSendCarItem(
    state: MutableState<SettingBill>,
    startingCallPage: (SettingShop, MutableState<SettingBill>) -> Unit,
    shop: SettingShop
) {
    item {
        SettingCard(
            10
        ) {
            val callPage = remember(state, startingCallPage, shop) { { startingCallPage(shop, state) } }
            ArrowRow(title = "发送车辆", onClick = callPage)
        }
    }
}

/**
 * 底部操作按钮
 */
fun LazyListScope.settingButtonsItem(
    canEnd: Boolean,
    canEdit: Boolean,
    shop: SettingShop,
    scope: CoroutineScope,
    state: MutableState<SettingBill>,
    refresh: () -> Unit
) {
    item {
        // All three callbacks share the same remember keys. onFirst goes to deleteCar, and the two
        // refreshCar calls are wired to onTop with false and to onBottom with true.
        val onFirst = remember(canEdit, shop, scope, state, refresh) {
            {
                deleteCar(
                    canEdit,
                    shop,
                    scope,
                    state,
                    refresh
                )
            }
        }

        val onSecond = remember(canEdit, shop, scope, state, refresh) {
            {
                refreshCar(
                    canEdit, shop, scope, state, refresh, false
                )
            }
        }

        // Differs from onSecond only in passing true as the last argument to refreshCar.
        val onThird = remember(canEdit, shop, scope, state, refresh) {
            {
                refreshCar(
                    canEdit, shop, scope, state, refresh, true
                )
            }
        }
        // canEnd is passed as isRoot and canEdit as isMarket.
        ActionButtons(
            isRoot = canEnd,
            isMarket = canEdit,
            onDelete = onFirst,
            onTop = onSecond,
            onBottom = onThird,
            modifier = Modifier.padding(top = 20.dp)
        )
    }
}

// ========================= 公共小组件 ========================= //

@Composable
internal fun SettingCard(top: Int = 0, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes before clip and background, so the top gap stays transparent and only the
    // content area is white with rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = top.dp)
            .clip(RoundedCornerShape(7.5.dp))
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
internal fun SettingDivider(start: Int = 15) {
    // A 0.5dp line inset by start on the left (15 by default) and by 15dp on the right.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = start.dp, end = 15.dp)
            .height(0.5.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

/**
 * Row height shared by StagesRow and SettingLabel.
 */
private val StagesRowHeight = 50.dp
private val MonthlySetFont = 10.sp
private val SettingLabelFont = 14.sp
private val SettingLabelMaxLine = 1

@Composable
internal fun StagesRow(
    bill: SettingBill,
    onClick: () -> Unit
) {
    // Summary lines shown on the right: down payment and monthly installment
    val stageLines = buildList {
        // Flags must equal the exact string "是"; any other value hides the line. The zero test
        // reads the number, so "0" and the saved "0.00" both give the zero-down text.
        if (bill.showDownPayment == "是" && bill.firstPay.trim().isNotEmpty()) {
            // Any other text takes the second branch: "3.5" gives "首付3.5万左右", and text that is not
            // a number also gets this form.
            add(if (bill.firstPay.toDoubleOrNull() == 0.0) "零首付购车" else "首付${bill.firstPay}万左右")
        }
        // The monthly line needs the flag to be exactly "是" and monthMoneyText() to be non-blank
        // after trimming.
        if (bill.showMonthlyInstallment == "是" && bill.monthMoneyText().trim().isNotEmpty()) {
            add("月供${bill.monthMoneyText()}元左右")
        }
    }

    // The label and the summary column each take weight 1f, splitting the width left of the
    // trailing icon.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(StagesRowHeight)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "设置首付及新车价显示",
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp),
            color = colorResource(R.color.color_000000),
            fontSize = SettingLabelFont
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // Each summary line is limited to one line and ends in an ellipsis when it is too
            // long.
            stageLines.forEachIndexed { index, line ->
                Text(
                    text = line,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (index == 0) Modifier else Modifier.padding(top = 0.dp)),
                    color = colorResource(R.color.color_000000),
                    fontSize = 12.sp,
                    lineHeight = 13.sp,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = SettingLabelMaxLine
                )
            }
        }
        Icon("\ueac3", 13f, colorResource(R.color.color_A9A9A9), modifier = Modifier.padding(end = 15.dp))
    }
}

/**
 * The title is centred vertically in the 50dp box. A non-blank subtitle is drawn in parentheses at
 * the same start and pushed 15dp down, so it sits under the title.
 */
@Composable
internal fun SettingLabel(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .height(StagesRowHeight)
            .padding(start = 15.dp),
    ) {
        Text(
            title,
            modifier = Modifier.align(Alignment.CenterStart),
            color = colorResource(R.color.color_000000),
            fontSize = SettingLabelFont
        )
        if (subtitle.isNotBlank()) {
            Text(
                "(${subtitle})",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(y = 15.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = MonthlySetFont
            )
        }
    }
}
