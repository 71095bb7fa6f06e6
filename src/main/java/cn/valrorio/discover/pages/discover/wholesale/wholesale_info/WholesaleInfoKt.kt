package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.KeyboardOptions
import cn.valrorio.common.components.KeyboardPanelType
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("WholesaleInfoPage")

private fun openClaimSettlementCallback(
    eventName: String,
    obInfo: Ref.ObjectRef<String>,
    car: MutableState<Map<String, Any?>>,
    returnStateKey: String,
    scrollState: ScrollState,
    wholesalePrice: MutableState<String>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>,
    showWholesaleMaintenance: MutableState<Boolean>,
    result: Any?
) {
    val data = asMap(result).orEmpty()
    // Fallback order is the "claimSettlement" key, then "value", then the whole result as a
    // string.
    val text = asString(data["claimSettlement"]).ifBlank { asString(data["value"]) }
    setCarTextField(car, "claimSettlement", text.ifBlank { asString(result) })
    // State is saved after the field is updated, so a restored page shows the new text.
    saveReturnState(returnStateKey, scrollState, car, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance)
    EventUtil.off(eventName, obInfo.element)
}

private fun openBatteryReport(
    routeState: WholesaleInfoRouteState,
    car: MutableState<Map<String, Any?>>,
    returnStateKey: String,
    scrollState: ScrollState,
    wholesalePrice: MutableState<String>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>,
    showWholesaleMaintenance: MutableState<Boolean>,
    keyboardController: KeyboardController,
    labelPickerController: LabelPickerController,
    onChildResult: (String, Map<String, Any?>) -> Unit
) {
            // The system keyboard is closed first so it does not stay over the child page.
            Uni.hideKeyboard()
    // The timestamp makes each event name unique per open, so a listener left from an earlier open
    // never receives this result. The same name goes to the child page as both "event" and
    // "callbackId".
    val eventName = "wholesale_update_battery_${System.currentTimeMillis()}"
    // The listener id lives in a Ref so the listener lambda can unregister itself. It stays ""
    // until EventUtil.on returns.
    val obInfo = Ref.ObjectRef<String>()
    obInfo.element = ""
            // The listener removes itself once the child page has reported back.
            obInfo.element = EventUtil.on(eventName) { result ->
        val map = asMap(result).orEmpty()
        // Same fallback order as the claim handler: "batteryReport", then "value", then the raw
        // result.
        val text = asString(map["batteryReport"]).ifBlank { asString(map["value"]) }
        setCarTextField(car, "batteryReport", text.ifBlank { asString(result) })
        saveReturnState(returnStateKey, scrollState, car, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance)
                EventUtil.off(eventName, obInfo.element)
            }
    navigateToChild(
        keyboardController,
        labelPickerController,
        onChildResult,
        returnStateKey,
        scrollState,
        car,
        wholesalePrice,
        wholesaleRemarks,
        wholesaleDate,
        showWholesaleMaintenance,
                "pages/book/car/battery_report/battery_report",
                mapOf(
                    "type" to "修改",
                    "billId" to carOf(car).long("billId"),
                    "bookId" to resolveBookId(carOf(car), routeState.book),
                    "carSystem" to carOf(car).carTip(),
                    "isXny" to true,
                    "batteryReport" to carOf(car).text("batteryReport"),
                    "canModifyInfo" to routeState.canModifyInfo,
                    "modifyMaintenance" to routeState.modifyMaintenance,
                    "event" to eventName,
                    "callbackId" to eventName
                )
    )
}

private fun openWholesalePriceKeyboard(
    keyboardController: KeyboardController,
    amount: Long,
    wholesalePrice: MutableState<String>,
    car: MutableState<Map<String, Any?>>,
    keyboardVisible: MutableState<Boolean>
) {
        // The system keyboard is closed before the custom numeric panel opens.
        Uni.hideKeyboard()
        keyboardController.open(
            KeyboardOptions(
                type = KeyboardPanelType.NUMX,
                value = wholesalePriceOf(wholesalePrice),
                confirm = { value ->
                    setWholesalePrice(wholesalePrice, value)
                    setCarTextField(car, "wholesalePrice", value)
                },
                preview = { text ->
                    setWholesalePrice(wholesalePrice, text)
                    setCarTextField(car, "wholesalePrice", text)
                    text
                },
                confirmText = "批发一口价",
                cornerMark = amount,
                cornerText = "万元",
                disabled = false,
                wneedbbri = true,
                onUpdateWholesaleTransfer = { checked -> keyboardVisible.value = checked },
                onHistoryUpdate = { value ->
                    setWholesalePrice(wholesalePrice, value)
                    setCarTextField(car, "wholesalePrice", value)
                }
            )
        )
}

private fun onRemarksInput(
    wholesaleRemarks: MutableState<String>,
    car: MutableState<Map<String, Any?>>,
    input: String
) {
    // Remarks are capped at 500 characters. The capped value goes to both stores so they stay
    // equal.
    val value = input.take(500)
    setWholesaleRemarks(wholesaleRemarks, value)
    setCarTextField(car, "wholesaleRemarks", value)
}

private fun deleteCar(
    coroutineScope: CoroutineScope,
    car: MutableState<Map<String, Any?>>,
    wholesalePrice: MutableState<String>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>,
    showWholesaleMaintenance: MutableState<Boolean>,
    returnStateKey: String,
    onBack: () -> Unit
) {
    coroutineScope.launch {
        val data = carOf(car)
        // With no car data loaded, nothing happens and no message is shown.
        if (data.isEmpty()) return@launch
        val uid = userService.getRuntimeUserId()
        val id = data.long("id")
        // Both ids must be positive, otherwise no request is sent.
        if (uid <= 0L || id <= 0L) {
            Uni.showFailToast("参数异常")
            return@launch
        }
        val result = showModalAwait(
            content = "确定下架此批发车辆吗？",
            confirmText = "确定下架",
            cancelText = "取消"
        )
        // On cancel, the request is skipped and no loading indicator is shown.
        if (!result.confirm) return@launch
        Uni.showLoading("正在下架...")
        try {
            val resp = withContext(Dispatchers.IO) { requestDeleteCar(id, uid) }
            // Loading is hidden before the code is checked, so it closes on both success and
            // failure.
            Uni.hideLoading()
            if (responseCode(resp) != 200) {
                val msg = asString(resp["msg"])
                Uni.showFailToast(msg.ifBlank { "下架失败" })
                return@launch
            }
            Uni.showSuccessToast("已下架")
            notifyWholesaleInfoUpdated(car, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance)
            // The 1200 ms pause keeps the success toast visible before the page closes.
            delay(1200)
            leavePage(returnStateKey, onBack)
        } catch (e: Exception) {
            logger.error("[WholesaleInfoPage] delete failed", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun wholesaleFormData(
    wholesalePrice: MutableState<String>,
    car: MutableState<Map<String, Any?>>,
    showWholesaleMaintenance: MutableState<Boolean>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>
): Map<String, Any?> {
    val claimSettle = carOf(car).text("claimSettlement")
    val date = wholesaleDateOf(wholesaleDate)

    return mapOf(
        "wholesalePrice" to wholesalePriceOf(wholesalePrice),
        "wholesaleTransfer" to carOf(car).boolean("wholesaleTransfer", true),
        "showWholesaleCondition" to carOf(car).boolean("showWholesaleCondition", true),
        "showWholesaleMaintenance" to showWholesaleMaintenanceOf(showWholesaleMaintenance),
        "maintenanceUrl" to (carOf(car).text("maintenanceUrl").ifBlank { carOf(car).text("maintenance") }),
        "claimSettlement" to claimSettle,
        "batteryReport" to carOf(car).text("batteryReport"),
        "wholesaleRemarks" to wholesaleRemarksOf(wholesaleRemarks),
        "wholesaleDate" to date.ifBlank { "30天" }
    )
}
private fun validateWholesalePrice(wholesalePrice: MutableState<String>): Boolean {
    val price = wholesalePriceOf(wholesalePrice).trim()
    val n = price.toDoubleOrNull()
    // Blank, non-numeric and zero prices all fail the same way. For example, "0.00" parses to 0.0
    // and is rejected.
    if (n == null || n == 0.0) {
        Uni.showFailToast("请填写批发一口价")
        return false
    }
    return true
}
