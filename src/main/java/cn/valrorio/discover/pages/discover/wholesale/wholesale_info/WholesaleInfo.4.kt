package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.discover.services.asString
import cn.valrorio.discover.services.responseCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger: cn.valrorio.core.utils.Logger = Logger("WholesaleInfoPage")

private const val WholesaleInfoAuthDialogMessage = "您暂未实名认证！无法使用该功能"

private const val WholesaleInfoRealNameOnlyMessage = "仅实名用户可以发布批发"

private const val WholesaleInfoCompleteFieldsPrefix = "请补全以下信息之后再批发\n"

private const val WholesaleInfoCancelText = "取消"

private const val WholesaleInfoGoAuthText = "去认证"

private const val WholesaleInfoGoRealNameText = "去实名"

private const val WholesaleInfoGoFillText = "去填写"

private const val WholesaleInfoKnowText = "知道了"

private const val WholesaleInfoPublishFailText = "发布失败"

/**
 * 检查车辆数据、参数与实名状态后，先校验车辆信息，再提交批发信息；发布成功后离开页面。
 */
private fun WholesaleInfoScreenPublishInfo(
    scope: CoroutineScope,
    routeState: WholesaleInfoRouteState,
    funcAuth: Boolean,
    carState: MutableState<Map<String, Any?>>,
    wholesalePriceState: MutableState<String>,
    keyboardController: KeyboardController,
    datePickerController: LabelPickerController,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    wholesaleRemarksState: MutableState<String>,
    wholesaleDateState: MutableState<String>,
    showWholesaleMaintenanceState: MutableState<Boolean>,
    onBack: () -> Unit
) {
    scope.launch {
        // The car map is read again for each id lookup. An empty map stops the flow with a toast.
        if (WholesaleInfoScreenLambda27(carState).isEmpty()) {
            Uni.showFailToast("暂无车辆数据")
            return@launch
        }
        val user = getUserService().runtimeUserId
        val billId = long(WholesaleInfoScreenLambda27(carState), "billId")
        val bookId = resolveBookId(WholesaleInfoScreenLambda27(carState), routeState.book)
        // A user, bill or book id of zero or below stops the flow before any request is sent.
        if (user <= 0L || billId <= 0L || bookId <= 0L) {
            Uni.showFailToast("参数异常")
            return@launch
        }
        if (!WholesaleInfoScreenValidateWholesalePrice(wholesalePriceState)) {
            return@launch
        }
        // Without funcAuth, both dialog choices end this publish attempt. Confirming only opens
        // the ID-card page and passes the current form states along.
        if (!funcAuth) {
            val confirm = showModalAwait(
                content = WholesaleInfoAuthDialogMessage,
                cancelText = WholesaleInfoCancelText,
                confirmText = WholesaleInfoGoAuthText
            )
            if (confirm.confirm) {
                WholesaleInfoScreenNavigateToChild(
                    keyboardController = keyboardController,
                    datePickerController = datePickerController,
                    onNavigate = onNavigate,
                    returnStateKey = returnStateKey,
                    scrollState = scrollState,
                    car = carState,
                    wholesalePrice = wholesalePriceState,
                    wholesaleRemarks = wholesaleRemarksState,
                    wholesaleDate = wholesaleDateState,
                    showWholesaleMaintenance = showWholesaleMaintenanceState,
                    path = "pages/payment/idcard/idcard",
                    params = emptyMap()
                )
            }
            return@launch
        }

        // Only the exact status string "已实名" passes. Any other value, including blank, leads to
        // the real-name dialog.
        if (getUserService().user.identity.status != "已实名") {
            val confirm = showModalAwait(
                content = WholesaleInfoRealNameOnlyMessage,
                cancelText = WholesaleInfoCancelText,
                confirmText = WholesaleInfoGoRealNameText
            )
            if (confirm.confirm) {
                WholesaleInfoScreenNavigateToChild(
                    keyboardController = keyboardController,
                    datePickerController = datePickerController,
                    onNavigate = onNavigate,
                    returnStateKey = returnStateKey,
                    scrollState = scrollState,
                    car = carState,
                    wholesalePrice = wholesalePriceState,
                    wholesaleRemarks = wholesaleRemarksState,
                    wholesaleDate = wholesaleDateState,
                    showWholesaleMaintenance = showWholesaleMaintenanceState,
                    path = "pages/payment/idcard/idcard",
                    params = emptyMap()
                )
            }
            return@launch
        }
        try {
            Uni.showLoading("正在发布")
            val checkRes = withContext(Dispatchers.IO) {
                checkResponse(user, billId)
            }
            // Any code other than 200 ends the publish. The loading indicator is hidden first so
            // the dialog that follows is not covered by it.
            if (responseCode(checkRes) != 200) {
                Uni.hideLoading()
                // A blank or missing server message falls back to the default verification-failed
                // text.
                val msg = asString(checkRes["msg"]).ifBlank { "车辆信息校验失败" }
                // Code 600 means the car record lacks required fields. The server message is
                // appended under the fixed prefix, and confirming opens the car edit page instead
                // of retrying.
                if (responseCode(checkRes) == 600) {
                    val content = WholesaleInfoCompleteFieldsPrefix + msg
                    val confirm = showModalAwait(
                        content = content,
                        cancelText = WholesaleInfoCancelText,
                        confirmText = WholesaleInfoGoFillText
                    )
                    if (confirm.confirm) {
                        WholesaleInfoScreenOpenEditCar(
                            car = carState,
                            keyboardController = keyboardController,
                            datePickerController = datePickerController,
                            onNavigate = onNavigate,
                            returnStateKey = returnStateKey,
                            scrollState = scrollState,
                            wholesalePrice = wholesalePriceState,
                            wholesaleRemarks = wholesaleRemarksState,
                            wholesaleDate = wholesaleDateState,
                            showWholesaleMaintenanceState = showWholesaleMaintenanceState
                        )
                    }
                    return@launch
                }
                showModalAwait(
                    content = msg,
                    showCancel = false,
                    confirmText = WholesaleInfoKnowText
                )
                return@launch
            }
            // Publishing happens only after the check returned 200. The loading indicator stays up
            // across both IO calls.
            val publishRes = withContext(Dispatchers.IO) {
                publishResponse(
                    billId = billId,
                    bookId = bookId,
                    user = user,
                    wholesalePrice = wholesalePriceState,
                    car = carState,
                    showWholesaleMaintenance = showWholesaleMaintenanceState,
                    wholesaleRemarks = wholesaleRemarksState,
                    wholesaleDate = wholesaleDateState
                )
            }
            // Loading is hidden here, before the code is checked, so both the failure toast and
            // the success path run without it.
            Uni.hideLoading()
            if (responseCode(publishRes) != 200) {
                val err = asString(publishRes["msg"]).ifBlank { WholesaleInfoPublishFailText }
                Uni.showFailToast(err)
                return@launch
            }
            Uni.showSuccessToast("发布成功")
            // The event and the update notice run before leaving, while the form states still hold
            // the published values.
            EventUtil.fire("loadWholesaleData", null)
            WholesaleInfoScreenNotifyWholesaleInfoUpdated(
                car = carState,
                wholesalePrice = wholesalePriceState,
                wholesaleRemarks = wholesaleRemarksState,
                wholesaleDate = wholesaleDateState,
                showWholesaleMaintenance = showWholesaleMaintenanceState
            )
            // Waits 1200 ms so the success toast stays on screen before the page is left.
            delay(1200)
            WholesaleInfoScreenLeavePage(returnStateKey, onBack)
        } catch (e: Exception) {
            logger.error("[WholesaleInfoPage] publish failed", e.message)
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}
