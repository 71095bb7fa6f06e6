package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val settingLogger = Logger("ShopCarSetting")

private fun confirmTransferTimes(
    scope: CoroutineScope,
    state: MutableState<SettingBill>,
    result: SelectSingleResult
) {
    // The label is preferred over the raw value; if both trim to blank, nothing is sent.
    val value = result.label.trim().ifBlank { result.value.trim() }
    if (value.isBlank()) return
    // The request is skipped when the user id is zero or negative.
    val userId = ensureUserId()
    if (userId <= 0L) return

    scope.launch {
        Uni.showLoading("请稍候...")
        val res = try {
            httpManager.post(
                "bill/modify/transferTimes",
                mapOf(
                    "userId" to userId,
                    "billId" to readBill(state).billId,
                    "bookId" to readBill(state).bookId,
                    "transferTimes" to value,
                )
            ) as Map<String, Any?>
        } catch (e: Throwable) {
            // The loading indicator must be hidden here too, because the return below skips the
            // later hideLoading.
            Uni.hideLoading()
            settingLogger.error("[Setting] modify transferTimes failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
            return@launch
        }
        Uni.hideLoading()

        if (res.responseCode() == 200) {
            // The server's returned data wins; if it is missing or blank, the locally chosen value
            // is stored instead.
            updateBill(state) { it.copy(transferTimes = res["data"].asString(value).ifBlank { value }) }
            // Listeners are notified only after the bill is updated, so they see the new value.
            notifyCarsChanged(state)
            Uni.showSuccessToast("修改成功")
        } else {
            Uni.showFailToast(res.responseMsg("修改失败"))
        }
    }
}

internal fun openTransferTimesPicker(
    controller: SelectSingleController,
    isOwnerShop: Boolean,
    canContact: Boolean,
    state: MutableState<SettingBill>
) {
    Uni.hideKeyboard()
    if (!checkPermission(isOwnerShop, canContact, state)) return
    // Bills whose first licence date is the 新车未上牌 marker never open the picker; the call returns
    // silently.
    if (readBill(state).firstLicenceDate == "新车未上牌") return
    controller.open(
        SelectSingleOpenParams(
            readBill(state).transferTimes,
            "过户次数",
            BillData.transferTimes.map { it.label },
        )
    )
}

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
            httpManager.post(
                "stores/modify/transferTimesStatus",
                mapOf("userId" to userId, "sbId" to readBill(state).sbId)
            ) as Map<String, Any?>
        } catch (e: Throwable) {
            // Hidden before returning, since the hideLoading after the try is skipped on failure.
            Uni.hideLoading()
            settingLogger.error("[Setting] modify transferTimes status failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
            return@launch
        }
        Uni.hideLoading()

        if (res.responseCode() == 200) {
            // If the response carries no boolean, the current flag is inverted, treating the
            // toggle as applied.
            val next = res["data"].asBoolean(!readBill(state).showTransferTimes)
            updateBill(state) { it.copy(showTransferTimes = next) }
            notifyCarsChanged(state)
            Uni.showSuccessToast(if (next) "已开启" else "已关闭")
        } else {
            Uni.showFailToast(res.responseMsg("修改失败"))
        }
    }
}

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
            "sbId" to readBill(state).sbId,
            "storeId" to readBill(state).storeId,
            "agencyRemarks" to readBill(state).agencyRemarks,
        )
    )
}

internal fun openIntroduce(
    openPage: (String, Map<String, Any?>) -> Unit,
    isOwnerShop: Boolean,
    canContact: Boolean,
    state: MutableState<SettingBill>
) {
    if (!checkPermission(isOwnerShop, canContact, state)) return
    openPage("pages/shop/car/introduce/introduce", readBill(state).toRouteMap())
}

private fun openStages(
    openPage: (String, Map<String, Any?>) -> Unit,
    readOnly: Boolean,
    state: MutableState<SettingBill>,
    isOwnerShop: Boolean
) {
    openPage(
        "pages/shop/car/stages/stages",
        mapOf(
            "bill" to readBill(state).toRouteMap(),
            "type" to if (isOwnerShop) "设置" else "查看",
            "modifyAuth" to readOnly,
        )
    )
}

internal fun openSend(openPage: (String, Map<String, Any?>) -> Unit, shop: SettingShop, state: MutableState<SettingBill>) {
    // Sold bills never reach the share page.
    if (readBill(state).saleStatus == "已售") {
        Uni.showToast("已售车辆不能发送")
        return
    }
    openPage(
        "pages/shop/car/share/stores/stores",
        mapOf(
            "shop" to shop.toRouteMap(),
            "list" to listOf(readBill(state).toRouteMap()),
        )
    )
}

private fun openSimpleReport(
    openPage: (String, Map<String, Any?>) -> Unit,
    cacheKey: String,
    listState: LazyListState,
    state: MutableState<SettingBill>,
    path: String,
    key: String,
    value: String,
    emptyAlertText: String
) {
    // Whitespace-only values count as empty and show the alert instead of navigating.
    if (value.trim().isBlank()) {
        showAlert(emptyAlertText)
        return
    }
    // The list position is cached under cacheKey before leaving the page.
    cacheScrollPosition(cacheKey, listState)
    openPage(
        path,
        mapOf(
            "billId" to readBill(state).billId,
            key to value,
        )
    )
}

private fun openReportModify(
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
    // The position is cached before the callback is registered and the page opens.
    cacheScrollPosition(cacheKey, listState)
    // Applies the value sent back by the report page to the matching bill field.
    val callback = createTempCallback(eventCallbacks, eventPrefix) { payload ->
        val modifiedValue = payload[key].asString(payload["value"].asString())
        // Both "maintenanceUrl" and "maintenance" write to the maintenance field. Unknown keys
        // leave the bill unchanged.
        updateBill(state) { oldValue ->
            when (key) {
                "maintenanceUrl", "maintenance" -> oldValue.copy(maintenance = modifiedValue)
                "batteryReport" -> oldValue.copy(batteryReport = modifiedValue)
                "mileagerecord" -> oldValue.copy(mileageRecord = modifiedValue)
                "claimSettlement" -> oldValue.copy(claimSettlement = modifiedValue)
                else -> oldValue
            }
        }
        // This notification fires even when the key matched no field.
        notifyCarsChanged(state)
    }
    val params = mapOf(
        "type" to "修改",
        "billId" to readBill(state).billId,
        "bookId" to readBill(state).bookId,
        key to value,
        "canModifyInfo" to true,
        "modifyMaintenance" to true,
        "event" to callback,
    )
    openPage(path, params)
}
