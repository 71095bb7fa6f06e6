/*
 * These are the actions behind a wholesale-info edit screen, all working on shared MutableState
 * holders: the car field map, price, remarks, date and maintenance flag. Child-page flows first
 * register an EventUtil listener under an event name, then navigate; the listener writes the
 * returned text into the car map and stores the return state. The delete, save and refresh flows
 * run in a coroutine in a fixed order: check ids, ask the user, show loading, call the server on
 * Dispatchers.IO, hide loading, check for code 200, then notify other pages and, for delete and
 * save, leave after a delay.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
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
import cn.valrorio.common.services.getUserService
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asLong

/**
 * Shared logger; the delete, save and refresh flows write their caught exception messages to it.
 */
private val logger = Logger("WholesaleInfoPage")

/**
 * Handles the claim-settlement child result: text comes from "claimSettlement", else "value", else
 * the whole result as a string, so {"value": "X"} stores "X". It then stores the return state and
 * removes its own listener, so it fires at most once.
 */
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
    // orEmpty turns a null map into an empty one, so both lookups come back blank and the raw
    // result is used instead.
    val data = asMap(result).orEmpty()
    val text = asString(data["claimSettlement"]).ifBlank { asString(data["value"]) }
    car.setCarTextField("claimSettlement", text.ifBlank { asString(result) })
    saveReturnState(returnStateKey, scrollState, car, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance)
    // off needs both the event name and the id that EventUtil.on returned, which is kept in
    // obInfo.
    EventUtil.off(eventName, obInfo.element)
}

/**
 * Opens the battery-report child page and gets its answer through a one-shot listener. The same
 * event name is passed as both "event" and "callbackId", so the child has a name to report back
 * on.
 */
internal fun openBatteryReport(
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
            Uni.hideKeyboard()
    // The millisecond suffix gives each call its own event name, so a listener left from an
    // earlier open cannot take this result.
    val eventName = "wholesale_update_battery_${System.currentTimeMillis()}"
    // The ObjectRef lets the lambda read the listener id, which is assigned only after
    // EventUtil.on returns; it starts as "" so it is never null before then.
    val obInfo = Ref.ObjectRef<String>()
    obInfo.element = ""
            // The listener removes itself once the child page has reported back.
            obInfo.element = EventUtil.on(eventName) { result ->
        val map = asMap(result).orEmpty()
        // Same fallback chain as the claim-settlement handler: "batteryReport", then "value", then
        // the raw result.
        val text = asString(map["batteryReport"]).ifBlank { asString(map["value"]) }
        car.setCarTextField("batteryReport", text.ifBlank { asString(result) })
        // Runs before off so the new battery text is in the stored return state.
        saveReturnState(returnStateKey, scrollState, car, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance)
                EventUtil.off(eventName, obInfo.element)
            }
    // Forwards every form state holder along with the route, so navigateToChild has the current
    // values. bookId comes from resolveBookId, using the car and the route's book, and isXny is
    // always true here.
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
                    "billId" to car.value.long("billId"),
                    "bookId" to resolveBookId(car.value, routeState.book),
                    "carSystem" to car.value.carTip(),
                    "isXny" to true,
                    "batteryReport" to car.value.text("batteryReport"),
                    "canModifyInfo" to routeState.canModifyInfo,
                    "modifyMaintenance" to routeState.modifyMaintenance,
                    "event" to eventName,
                    "callbackId" to eventName
                )
    )
}

/**
 * Opens the numeric keyboard preset with the current price. onConfirm, onInput and onChange each
 * write both wholesalePrice and the car's "wholesalePrice" field, so the two never drift apart.
 * onInput returns the text unchanged, and onShowOrHide mirrors the panel's visibility into
 * keyboardVisible.
 */
internal fun openWholesalePriceKeyboard(
    keyboardController: KeyboardController,
    valueColor: Color,
    wholesalePrice: MutableState<String>,
    car: MutableState<Map<String, Any?>>,
    keyboardVisible: MutableState<Boolean>
) {
        Uni.hideKeyboard()
        keyboardController.open(
            KeyboardOptions(
                type = KeyboardPanelType.NUMX,
                defaultValue = wholesalePrice.value,
                onConfirm = { value ->
                    wholesalePrice.value = value
                    car.setCarTextField("wholesalePrice", value)
                },
                onInput = { text ->
                    wholesalePrice.value = text
                    car.setCarTextField("wholesalePrice", text)
                    text
                },
                sureText = "批发一口价",
                valueColor = valueColor,
                unit = "万元",
                disabled = false,
                onShowOrHide = { checked -> keyboardVisible.value = checked },
                onChange = { value ->
                    wholesalePrice.value = value
                    car.setCarTextField("wholesalePrice", value)
                }
            )
        )
}

/**
 * Caps remarks at 500 characters before storing them in both places; a 620-character paste keeps
 * its first 500, and shorter input is stored as is.
 */
internal fun onRemarksInput(
    wholesaleRemarks: MutableState<String>,
    car: MutableState<Map<String, Any?>>,
    input: String
) {
    val value = input.take(500)
    wholesaleRemarks.value = value
    car.setCarTextField("wholesaleRemarks", value)
}

internal fun deleteCar(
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
        val data = car.value
        // An empty map means no car is loaded, so it returns without any toast.
        if (data.isEmpty()) return@launch
        val uid = userService.getRuntimeUserId()
        val id = data.long("id")
        // Both ids must be positive; a zero or negative id stops the flow with a parameter-error
        // toast before any dialog is shown.
        if (uid <= 0L || id <= 0L) {
            Uni.showFailToast("参数异常")
            return@launch
        }
        // Suspends until the user answers; cancelling ends the flow without a request.
        val result = showModalAwait(
            content = "确定下架此批发车辆吗？",
            confirmText = "确定下架",
            cancelText = "取消"
        )
        if (!result.confirm) return@launch
        Uni.showLoading("正在下架...")
        try {
            // The request runs on IO, then execution resumes in the launching scope for the
            // toasts.
            val resp = withContext(Dispatchers.IO) { deleteCarResponse(id, uid) }
            // Loading is hidden before the code check so the success and failure paths both clear
            // it; the catch block clears it for exceptions.
            Uni.hideLoading()
            // Any code other than 200 is a failure; the server's msg is shown, or a default text
            // when it is blank.
            if (responseCode(resp) != 200) {
                val msg = asString(resp["msg"])
                Uni.showFailToast(msg.ifBlank { "下架失败" })
                return@launch
            }
            Uni.showSuccessToast("已下架")
            notifyWholesaleInfoUpdated(car, wholesalePrice, wholesaleRemarks, wholesaleDate, showWholesaleMaintenance)
            // The pause leaves the success toast visible before the page is left.
            delay(1200)
            leavePage(returnStateKey, onBack)
        } catch (e: Exception) {
            logger.error("[WholesaleInfoPage] delete failed", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Builds the wholesale fields sent by saveInfo. Transfer and condition flags default to true when
 * the car lacks them. maintenanceUrl falls back to the "maintenance" field. A blank date becomes
 * "30天", so a date of "" is sent as "30天".
 */
internal fun wholesaleFormData(
    wholesalePrice: MutableState<String>,
    car: MutableState<Map<String, Any?>>,
    showWholesaleMaintenance: MutableState<Boolean>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>
): Map<String, Any?> {
    val claimSettle = car.value.text("claimSettlement")
    val date = wholesaleDate.value

    return mapOf(
        "wholesalePrice" to wholesalePrice.value,
        "wholesaleTransfer" to car.value.boolean("wholesaleTransfer", true),
        "showWholesaleCondition" to car.value.boolean("showWholesaleCondition", true),
        "showWholesaleMaintenance" to showWholesaleMaintenance.value,
        "maintenanceUrl" to (car.value.text("maintenanceUrl").ifBlank { car.value.text("maintenance") }),
        "claimSettlement" to claimSettle,
        "batteryReport" to car.value.text("batteryReport"),
        "wholesaleRemarks" to wholesaleRemarks.value,
        "wholesaleDate" to date.ifBlank { "30天" }
    )
}
/**
 * Trims the price and parses it as a Double. An empty or non-numeric value, or a value equal to
 * 0.0, shows a toast and returns false. For example, " 12.5 " passes and "0.00" fails.
 */
internal fun validateWholesalePrice(wholesalePrice: MutableState<String>): Boolean {
    val price = wholesalePrice.value.trim()
    val n = price.toDoubleOrNull()
    if (n == null || n == 0.0) {
        Uni.showFailToast("请填写批发一口价")
        return false
    }
    return true
}

/**
 * Wait between the save-success toast and leaving the page.
 */
private const val CONTACT_SAVE_RELEASE_DELAY_MS = 1500L

// 保存批发信息，成功后通知上一页并延时返回。
internal fun saveInfo(
    scope: CoroutineScope,
    car: MutableState<Map<String, Any?>>,
    wholesalePrice: MutableState<String>,
    showWholesaleMaintenance: MutableState<Boolean>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>,
    returnStateKey: String,
    onBack: () -> Unit
) {
    scope.launch {
        if (car.value.isEmpty()) {
            Uni.showFailToast("暂无车辆数据")
            return@launch
        }

        val userId = getUserService().getRuntimeUserId()
        val billId = car.value.long("billId")
        val bookId = car.value.long("bookId")
        // bookId is checked here as well, unlike in delete, because the save payload carries it.
        if (userId <= 0 || billId <= 0 || bookId <= 0) {
            Uni.showFailToast("参数异常")
            return@launch
        }
        // Price is validated only after the id checks, so a missing id is reported first.
        if (!validateWholesalePrice(wholesalePrice)) return@launch

        // The id keys and the nine form keys do not overlap, so the payload always has twelve
        // entries.
        val payload = mapOf(
            "billId" to billId,
            "bookId" to bookId,
            "userId" to userId
        ) + wholesaleFormData(
            wholesalePrice = wholesalePrice,
            car = car,
            showWholesaleMaintenance = showWholesaleMaintenance,
            wholesaleRemarks = wholesaleRemarks,
            wholesaleDate = wholesaleDate
        )

        Uni.showLoading("正在保存")
        try {
            val response = withContext(Dispatchers.IO) {
                fetchWholesaleInfoResponse(payload)
            }
            Uni.hideLoading()
            if (responseCode(response) != 200) {
                val message = response["msg"].asString().ifBlank { "保存失败" }
                Uni.showFailToast(message)
                return@launch
            }
            Uni.showSuccessToast("保存成功")
            notifyWholesaleInfoUpdated(
                carInfo = car,
                wholesalePrice = wholesalePrice,
                wholesaleRemarks = wholesaleRemarks,
                wholesaleDate = wholesaleDate,
                showWholesaleMaintenance = showWholesaleMaintenance
            )
            // Same pattern as delete: toast, notify, wait, then leave, here with the longer save
            // delay.
            delay(CONTACT_SAVE_RELEASE_DELAY_MS)
            leavePage(returnStateKey, onBack)
        } catch (exception: Exception) {
            logger.error("[WholesaleInfoPage] save failed", exception.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}


/**
 * Returns the callback that fetchAndSyncCarDetails gives fresh details to. It replaces the whole
 * car map, and only outside publish mode does it notify other pages.
 */
private fun refreshCarSync(
    car: MutableState<Map<String, Any?>>,
    wholesalePrice: MutableState<String>,
    wholesaleRemarks: MutableState<String>,
    isPublishMode: Boolean,
    wholesaleDate: MutableState<String>,
    showWholesaleMaintenance: MutableState<Boolean>
): (Map<String, Any?>) -> Unit {
    return { value ->
        car.value = value
        if (!isPublishMode) {
            notifyWholesaleInfoUpdated(
                car,
                wholesalePrice,
                wholesaleRemarks,
                wholesaleDate,
                showWholesaleMaintenance
            )
        }
    }
}

/**
 * Refresh flow: ask the server whether a refresh is still allowed, stop with a notice when it is
 * not, ask the user to confirm, then refresh. After that it stores any new endTime, notifies other
 * pages and reloads the car details.
 */
internal fun WholesaleInfoScreenRefreshCar(
    scope: CoroutineScope,
    routeState: WholesaleInfoRouteState,
    car: MutableState<Map<String, Any?>>,
    wholesalePrice: MutableState<String>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>,
    showWholesaleMaintenance: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    isPublishMode: Boolean
) {
    scope.launch {
        val billId = car.value.long("billId")
        val userId = getUserService().runtimeUserId
        if (billId <= 0L || userId <= 0L) {
            Uni.showFailToast("参数异常")
            return@launch
        }
        try {
            val check = withContext(Dispatchers.IO) { refreshCarCheck(billId, userId) }
            // A non-200 check stops before any dialog, showing msg or a default.
            if (check.responseCode() != 200) {
                Uni.showFailToast(check["msg"].asString().ifBlank { "刷新失败" })
                return@launch
            }
            // The server reports whether this car may still be refreshed today
            if (!check["data"].asBoolean()) {
                showModalAwait(
                    "此车刷新次数已超限\n（每辆车每天最多刷新1次）",
                    false,
                    confirmText = "知道了"
                )
                return@launch
            }
            val confirm = showModalAwait(
                "确定刷新吗？\n（每天仅限刷新1次）",
                cancelText = "取消",
                confirmText = "刷新"
            ).confirm
            if (!confirm) {
                return@launch
            }
            Uni.showLoading("正在刷新...")
            // Loading covers only this request; the check call above runs without it.
            val refresh = withContext(Dispatchers.IO) { refreshCarResponse(billId, userId) }
            Uni.hideLoading()
            if (refresh.responseCode() != 200) {
                showModalAwait(
                    refresh["msg"].asString().ifBlank { "刷新失败" },
                    false,
                    confirmText = "知道了"
                )
                return@launch
            }
            // The refresh response's data is taken as the new end time and written only when
            // non-blank, so an empty data keeps the old endTime.
            val endTime = refresh["data"].asString()
            if (endTime.isNotBlank()) {
                car.setCarTextField("endTime", endTime)
            }
            // Notifies even when no endTime arrived, since the refresh itself succeeded.
            notifyWholesaleInfoUpdated(
                car,
                wholesalePrice,
                wholesaleRemarks,
                wholesaleDate,
                showWholesaleMaintenance
            )
            Uni.showSuccessToast("刷新成功")
            // The car's "id" is used, falling back to the route's id, and the reload happens only
            // for a positive id.
            val carId = car.value.long("id", routeState.id)
            if (carId > 0L) {
                // The two lambdas drive the loading state around the fetch, and the last argument
                // writes the result back into car.
                fetchAndSyncCarDetails(
                    carId,
                    routeState.from,
                    { loading.value = true },
                    { loading.value = false },
                    refreshCarSync(
                        car,
                        wholesalePrice,
                        wholesaleRemarks,
                        isPublishMode,
                        wholesaleDate,
                        showWholesaleMaintenance
                    )
                )
            }
        } catch (e: Exception) {
            logger.error("[WholesaleInfoPage] refresh failed", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Unlike the one-shot listeners above, this listens on a fixed event name for as long as the
 * effect is active. It stores a positive report id as a number in "detectionReportId", then stores
 * the return state; ids of zero or below are ignored.
 */
private fun DisposableEffectScope.WholesaleInfoScreenListenDetectionReport(
    car: MutableState<Map<String, Any?>>,
    returnKey: String,
    scrollState: ScrollState,
    wholesalePrice: MutableState<String>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>,
    showWholesaleMaintenance: MutableState<Boolean>
): DisposableEffectResult {
    val listenerId = EventUtil.on("car-create.updateDetectionReport") { payload ->
        val data = payload.asMap() ?: emptyMap()
        // The report id may arrive under "reportId", "id" or "value"
        val reportId = data["reportId"].asLong(data["id"].asLong(data["value"].asLong()))
        if (reportId > 0L) {
            car.setCarField("detectionReportId", reportId)
            saveReturnState(
                returnKey,
                scrollState,
                car,
                wholesalePrice,
                wholesaleRemarks,
                wholesaleDate,
                showWholesaleMaintenance
            )
        }
    }
    // Removing the listener on dispose stops it from writing into car after the screen leaves
    // composition.
    return onDispose { EventUtil.off(listenerId) }
}
