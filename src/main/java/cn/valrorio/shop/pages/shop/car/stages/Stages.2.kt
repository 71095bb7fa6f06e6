package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val StagePickerOptions = listOf("首付三成", "首付二成", "首付一成", "零首付购车")

private fun getBill(state: MutableState<StagesBill>): StagesBill = state.value

private fun getStoreId(state: MutableLongState): Long = state.longValue

private fun getPercentA(state: MutableDoubleState): Double = state.doubleValue
private fun getPercentB(state: MutableDoubleState): Double = state.doubleValue
private fun getPercentC(state: MutableDoubleState): Double = state.doubleValue

private fun ensureModifyAuth(initParams: StagesPageParams): Boolean {
    if (initParams.modifyAuth) return true
    Uni.showToast("只有车主和管理员可设置")
    return false
}

// Falls back to the bill's store id, then the shop's, when no store id is set yet.
private suspend fun ensureUserStore(
    storeIdState: MutableLongState,
    billState: MutableState<StagesBill>
): Boolean {
    // A store id is only filled in while unset (<= 0). The bill's own id is preferred over the
    // shop's. The check still fails unless user, store and bill ids are all positive.
    if (getStoreId(storeIdState) <= 0L) {
        setStoreId(storeIdState, getBill(billState).storeId.takeIf { it > 0L } ?: shopService.storeId)
    }
    return userService.runtimeUserId > 0L &&
        getStoreId(storeIdState) > 0L &&
        getBill(billState).sbId > 0L
}

private fun fireValue(event: String, value: Any?) {
    EventUtil.fire(event, mapOf("value" to value))
}

private fun notifyDetailsChanged(state: MutableState<StagesBill>) {
    val payload = mapOf(
        "refresh" to true,
        "sbId" to getBill(state).sbId
    )
    // Both listeners get the same refresh payload keyed by sbId.
    EventUtil.fire("details-updateInfo", payload)
    EventUtil.fire("minishop-refreshCarsInfo", payload)
}

private fun updateBill(state: MutableState<StagesBill>, newBill: StagesBill) {
    // Every bill change goes through normalizedMonthMoney so the stored bill is always normalized.
    setBill(state, newBill.normalizedMonthMoney())
}

private fun showStagesPicker(
    keyboardController: KeyboardCustomController,
    jisuanController: KeyboardCustomController,
    selectSingleController: SelectSingleController,
    initParams: StagesPageParams,
    billState: MutableState<StagesBill>
) {
    Uni.hideKeyboard()
    // Permission is checked before closing the keyboards, so a refused user keeps whatever was
    // open.
    if (!ensureModifyAuth(initParams)) return
    keyboardController.close()
    jisuanController.close()
    selectSingleController.open(
        SelectSingleOpenParams(
            getBill(billState).stagePickerLabel(),
            "选择首付比例",
            StagePickerOptions
        )
    )
}

private fun confirmStageSelection(
    scope: CoroutineScope,
    L: Logger,
    storeIdState: MutableLongState,
    billState: MutableState<StagesBill>,
    result: SelectSingleResult
) {
    Uni.hideKeyboard()
    // The label is mapped to a stage value before launching, so the request and the local update
    // use the same value.
    val nextStages = result.label.toStageValue()
    scope.launch {
        if (!ensureUserStore(storeIdState, billState)) {
            Uni.showToast("用户信息缺失，请重新登录")
            return@launch
        }
        Uni.showLoading("请稍候...")
        try {
            val res = httpManager.post(
                "stores/modify/stages",
                mapOf(
                    "userId" to userService.runtimeUserId,
                    "storeId" to getStoreId(storeIdState),
                    "sbId" to getBill(billState).sbId,
                    "stages" to nextStages
                )
            )
            // Loading is hidden before the code check, so both the failure toast and the success
            // path run with it dismissed. The catch hides it for thrown errors.
            Uni.hideLoading()
            if (res.responseCode() != 200) {
                Uni.showFailToast(res.responseMsg("修改失败"))
                return@launch
            }
            val data = res["data"].asMap().orEmpty()
            // The server's first payment wins when it is non-blank. A missing "data" map or blank
            // value keeps the current one.
            val firstPay = data["firstPay"].asString().ifBlank { getBill(billState).firstPay }
            updateBill(
                billState,
                getBill(billState).copy(
                    stages = nextStages,
                    firstPay = firstPay
                )
            )
            fireValue("stores-details.updateStages", nextStages)
            fireValue("stores-details.updateFirstPay", firstPay)
            notifyDetailsChanged(billState)
            Uni.showSuccessToast("修改成功")
        } catch (t: Exception) {
            Uni.hideLoading()
            L.error("[Stages] modify stages failed", t.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun submitFirstPay(
    scope: CoroutineScope,
    L: Logger,
    storeIdState: MutableLongState,
    billState: MutableState<StagesBill>,
    raw: String
) {
    val num = raw.trim().toDoubleOrNull() ?: return
    // The amount is entered in units of 10,000 (the toast reads 100万), so anything above 100 is
    // refused before any request. Blank or non-numeric input returns here without a message.
    if (num > 100) {
        Uni.showToast("最大不超过100万")
        return
    }
    // The rounded value is what is both posted and stored locally.
    val money = num.fixed2()
    scope.launch {
        if (!ensureUserStore(storeIdState, billState)) {
            Uni.showToast("用户信息缺失，请重新登录")
            return@launch
        }
        Uni.showLoading("修改中...")
        try {
            val res = httpManager.post(
                "stores/modify/firstPay",
                mapOf(
                    "userId" to userService.runtimeUserId,
                    "storeId" to getStoreId(storeIdState),
                    "sbId" to getBill(billState).sbId,
                    "money" to money
                )
            )
            Uni.hideLoading()
            if (res.responseCode() != 200) {
                Uni.showFailToast(res.responseMsg("修改失败"))
                return@launch
            }
            updateBill(
                billState,
                getBill(billState).copy(firstPay = money)
            )
            fireValue("stores-details.updateFirstPay", money)
            notifyDetailsChanged(billState)
            Uni.showSuccessToast("修改成功")
        } catch (t: Exception) {
            Uni.hideLoading()
            L.error("[Stages] modify firstPay failed", t.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}
