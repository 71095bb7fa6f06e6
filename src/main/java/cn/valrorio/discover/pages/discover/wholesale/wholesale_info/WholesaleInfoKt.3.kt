package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("WholesaleInfoPage")

private fun checkResponse(detectionRecordId: Long, userId: Long): Map<String, Any?> {
    return getCarService().checkWholesaleRefreshChance(
        detectionRecordId = detectionRecordId,
        userId = userId
    )
}

private fun refreshResponse(detectionRecordId: Long, userId: Long): Map<String, Any?> {
    return getCarService().refreshWholesaleCar(
        detectionRecordId = detectionRecordId,
        userId = userId
    )
}

private fun refreshCarSync(
    car: MutableState<Map<String, Any?>>,
    wholesalePrice: MutableState<String>,
    wholesaleRemarks: MutableState<String>,
    isPublishMode: Boolean,
    wholesaleDate: MutableState<String>,
    showWholesaleMaintenance: MutableState<Boolean>
): (Map<String, Any?>) -> Unit {
    // Replaces the whole car map; form fields are re-synced from it only outside publish mode, so
    // publish mode keeps what the user typed.
    return { value ->
        car.value = value
        if (!isPublishMode) {
            WholesaleInfoScreenNotifyWholesaleInfoUpdated(
                car,
                wholesalePrice,
                wholesaleRemarks,
                wholesaleDate,
                showWholesaleMaintenance
            )
        }
    }
}

private fun WholesaleInfoScreenRefreshCar(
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
        // The bill id doubles as the detection record id for both service calls, so a non-positive
        // bill or user id stops before any request is made.
        if (billId <= 0L || userId <= 0L) {
            Uni.showFailToast("参数异常")
            return@launch
        }
        try {
            // Service calls run on Dispatchers.IO; toasts, modals and state writes stay on the
            // scope's own context.
            val check = withContext(Dispatchers.IO) { checkResponse(billId, userId) }
            if (check.responseCode() != 200) {
                Uni.showFailToast(check["msg"].asString().ifBlank { "刷新失败" })
                return@launch
            }
            // The server reports whether this car may still be refreshed today
            if (!check["data"].asBoolean()) {
                // Stops after the notice when the daily limit is already used, so no refresh
                // request is sent.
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
            val refresh = withContext(Dispatchers.IO) { refreshResponse(billId, userId) }
            // The loading overlay covers only the refresh request; the catch block hides it too,
            // so a throwing request cannot leave it on screen.
            Uni.hideLoading()
            if (refresh.responseCode() != 200) {
                showModalAwait(
                    refresh["msg"].asString().ifBlank { "刷新失败" },
                    false,
                    confirmText = "知道了"
                )
                return@launch
            }
            // On success "data" carries the new end time; a blank value leaves the existing
            // "endTime" untouched.
            val endTime = refresh["data"].asString()
            if (endTime.isNotBlank()) {
                WholesaleInfoScreenSetCarTextField(car, "endTime", endTime)
            }
            // Form fields are synced here even in publish mode, unlike the later detail reload.
            WholesaleInfoScreenNotifyWholesaleInfoUpdated(
                car,
                wholesalePrice,
                wholesaleRemarks,
                wholesaleDate,
                showWholesaleMaintenance
            )
            Uni.showSuccessToast("刷新成功")
            // Falls back to the route's id when the car map has none; a non-positive id skips the
            // detail reload.
            val carId = car.value.long("id", routeState.id)
            if (carId > 0L) {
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
            WholesaleInfoScreenSetCarField(car, "detectionReportId", reportId)
            // Runs after the field is set so the saved return state includes the new report id.
            WholesaleInfoScreenSaveReturnState(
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
    // Unregisters on dispose so the listener never writes into a car state whose screen has left.
    return onDispose { EventUtil.off(listenerId) }
}

private fun WholesaleInfoScreenOnPublishClick(
    scope: CoroutineScope,
    routeState: WholesaleInfoRouteState,
    isPublishMode: Boolean,
    car: MutableState<Map<String, Any?>>,
    publishing: MutableState<Boolean>,
    keyboardController: KeyboardController,
    labelPickerController: LabelPickerController,
    onPublished: (Any?, Any?) -> Unit,
    returnKey: String,
    scrollState: ScrollState,
    wholesalePrice: MutableState<String>,
    wholesaleRemarks: MutableState<String>,
    wholesaleDate: MutableState<String>,
    onBack: () -> Unit
) {
    WholesaleInfoScreenPublishInfo(
        scope,
        routeState,
        isPublishMode,
        car,
        publishing,
        keyboardController,
        labelPickerController,
        onPublished,
        returnKey,
        scrollState,
        wholesalePrice,
        wholesaleRemarks,
        wholesaleDate,
        onBack
    )
}
