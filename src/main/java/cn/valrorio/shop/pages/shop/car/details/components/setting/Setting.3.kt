package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val settingLogger = Logger("ShopCarSetting")

private fun toggleReportStatus(scope: CoroutineScope, bill: MutableState<SettingBill>, url: String, newValue: Int, updateItem: (SettingBill) -> SettingBill, reloadBill: Boolean) {
    val currentUserId = ensureUserId()
    // Without a valid user id nothing is sent and no loading is shown.
    if (currentUserId <= 0) return

    scope.launch {
        Uni.showLoading("请稍候...")
        // Network exceptions are caught here, so loading is hidden on both the success and the
        // failure path.
        runCatching {
            // The bill is read inside the coroutine, so the request uses the bill's state when it
            // is sent.
            val reportStatusRequestPairs: Map<String, Any> = mapOf("userId" to currentUserId, "billId" to billOf(bill).billId, "bookId" to billOf(bill).bookId, "type" to newValue)
            httpManager.post(url, reportStatusRequestPairs)
        }.onSuccess { reportStatusResultMap ->
            Uni.hideLoading()
            // Only code 200 changes the local bill and notifies listeners. Any other code leaves
            // the state as it was and shows the server message, or "修改失败" when there is none.
            if (reportStatusResultMap.responseCode() == 200) {
                updateBill(bill, updateItem)
                notifyCarsChanged(bill, reloadBill)
                Uni.showSuccessToast("修改成功")
            } else {
                Uni.showFailToast(reportStatusResultMap.responseMsg("修改失败"))
            }
        }.onFailure { error ->
            Uni.hideLoading()
            settingLogger.error("[Setting] toggle report status failed", error.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun refreshCar(isMarket: Boolean, stores: SettingShop, scope: CoroutineScope, bill: MutableState<SettingBill>, navigateBack: () -> Unit, toBottom: Boolean) {
    val roleName = if (isMarket) "市场" else "店铺"
    // Only members with carRefresh "否" are blocked; every other role goes straight to the confirm
    // dialog. The user id is checked only after the user confirms.
    if (stores.storeRole == "成员" && stores.carRefresh == "否") {
        showConfirm("您暂无刷新车辆权限，请联系${roleName}创建人开通", "联系${roleName}创建人") { makePhoneCall(stores.owner.phone) }; return
    }
    val confirmTitle = if (toBottom) "确定置底车辆吗？" else "确定置顶车辆吗？"
    showConfirm(confirmTitle) {
        val currentUserId = ensureUserId()
        if (currentUserId <= 0) return@showConfirm
        // 编排刷新流程
        scope.launch { refreshCarRequest(isMarket, currentUserId, stores, toBottom, bill, navigateBack) }
    }
}

private fun deleteCar(isMarket: Boolean, stores: SettingShop, scope: CoroutineScope, bill: MutableState<SettingBill>, navigateBack: () -> Unit) {
    val roleName = if (isMarket) "市场" else "店铺"
    // Only members with carDelete "否" are blocked; every other role goes straight to the confirm
    // dialog.
    if (stores.storeRole == "成员" && stores.carDelete == "否") {
        showConfirm("您暂无权限下架此车，请联系${roleName}创建人下架或开通您的管理权限", "联系${roleName}创建人") { makePhoneCall(stores.owner.phone) }; return
    }
    val confirmContent = if (isMarket) "确定从市场中下架此车吗？" else "确定从店铺中下架此车吗？\n（提示：下架只是在店铺中删除此车，并不是改成已售，如需改成已售，请在账本里“改成已售”，改成已售之后店铺里此车也会同步变成已售车辆）"
    showConfirm(confirmContent, "确定下架") {
        val currentUserId = ensureUserId()
        if (currentUserId <= 0) return@showConfirm
        scope.launch { deleteCarRequest(isMarket, currentUserId, stores, bill, navigateBack) }
    }
}

/**
 * 订阅并监听[key]事件，将事件数据交给[block]处理，返回[key]与事件的订阅信息。
 */
private fun subscribeSettingEvent(key: String, block: (data: Any?) -> Unit): Pair<String, String> {
    // The id returned by EventUtil.on is paired with its key because EventUtil.off needs both.
    return Pair(key, EventUtil.on(key, block))
}

/**
 * 注册事件监听与 DisposableEffect
 */
private fun DisposableEffectScope.storeDetailsEffect(
    addRemarkEventKey: String,
    editRemarkEventKey: String,
    bill: MutableState<SettingBill>,
    scope: CoroutineScope,
    stores: SettingShop,
    offListeners: SnapshotStateList<Pair<String, String>>,
): DisposableEffectResult {
    // Each key/id pair is kept so that onDispose can unsubscribe it. A handler subscribed outside
    // this list would stay active after disposal.
    val listeners =
        listOf(
            // 车辆概述编辑
            subscribeSettingEvent("stores-details.updateIntroduce") { data ->
                updateBill(bill) { it.copy(introduce = data.asMapValue("value").ifBlank { data.asMapValue("introduce") }) }
            },
            // 车辆备注编辑
            subscribeSettingEvent("stores-details.updateRemarks") { data ->
                updateBill(bill) { it.copy(agencyRemarks = data.asMapValue("value").ifBlank { data.asMapValue("agencyRemarks") }) }
            },
            // 车辆期数编辑
            subscribeSettingEvent("stores-details.updateStages") { data ->
                updateBill(bill) { it.copy(stages = data.asMapValue("value").ifBlank { data.asMapValue("stages") }) }
            },
            // 车辆首付编辑
            subscribeSettingEvent("stores-details.updateFirstPay") { data ->
                updateBill(bill) { it.copy(firstPay = data.asMapValue("value").ifBlank { data.asMapValue("firstPay") }) }
            },
            // 车辆月供编辑
            subscribeSettingEvent("stores-details.updateMonthMoney") { data ->
                updateBill(bill) { it.copy(monthMoney = data.asMapValue("value").ifBlank { data.asMapValue("monthMoney") }) }
            },
            // 车辆分期编辑
            subscribeSettingEvent("stores-details.updateMonthlyInstallment") { data ->
                updateBill(bill) { it.copy(showMonthlyInstallment = data.asMapValue("value").ifBlank { data.asMapValue("showMonthlyInstallment") }) }
            },
            subscribeSettingEvent("stores-details.updateShowNewprice") { data ->
                val dataMap = data.asMap() ?: emptyMap()
                // "value" wins whenever it is present, even when it holds false. This differs from
                // the string fields above, which fall back to their own key when "value" is blank.
                updateBill(bill) { it.copy(showNewprice = (dataMap["value"] ?: dataMap["showNewprice"]).asBoolean()) }
            },
            subscribeSettingEvent("stores-details.updateShowZdj") { data ->
                updateShowZdj(bill, data)
            },
            subscribeSettingEvent("stores-details.updateDownPayment") { data ->
                updateDownPayment(bill, data)
            },
            subscribeSettingEvent("stores-details.updateMaintenance") { data ->
                updateMaintenance(bill, data)
            },
            subscribeSettingEvent("stores-details.claimSettlement") { data ->
                claimSettlement(bill, data)
            },
            subscribeSettingEvent("stores-details.batteryReport") { data ->
                batteryReport(bill, data)
            },
            subscribeSettingEvent("stores-details.mileageRecord") { data ->
                mileageRecord(bill, data)
            },
            subscribeSettingEvent(addRemarkEventKey) { data ->
                firstEvent(scope, stores, bill, data)
            },
            subscribeSettingEvent(editRemarkEventKey) { data ->
                secondEvent(scope, stores, bill, data)
            }
        )
    // Every subscription made above is removed with the key and id that EventUtil.on returned.
    // offListeners is only emptied here; its entries are never passed to EventUtil.off.
    return onDispose {
        // 注销事件监听
        listeners.forEach { pair ->
            EventUtil.off(pair.first, pair.second)
        }
        offListeners.clear()
    }
}
