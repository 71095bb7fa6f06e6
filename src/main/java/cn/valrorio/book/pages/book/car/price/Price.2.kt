package cn.valrorio.book.pages.book.car.price

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.models.UserModel
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

private val logger = Logger("BookCarPrice")

private const val ModalConfirmText = "\u786e\u5b9a"

private const val OverviewErrorMessage = "\u603b\u89c8\u8d26\u672c\u4ec5\u53ef\u67e5\u770b\u4fe1\u606f\uff01\u5982\u9700\u4fee\u6539/\u5220\u9664/\u65b0\u589e\u4fe1\u606f\u8bf7\u5207\u6362\u5230\u5bf9\u5e94\u7684\u8d26\u672c\u91cc\u64cd\u4f5c\u3002"

private const val SystemErrorDialogTitle = "\u64cd\u4f5c\u5931\u8d25"

/**
 * True only when the bill is open, no target is set and the route grants overview access; any one
 * of these failing blocks edits.
 */
private fun overviewAuth(routeState: MutableState<PriceRouteState>): Boolean =
    !routeState.value.closed &&
        routeState.value.target == null &&
        routeState.value.overviewAuth

/**
 * A blank message falls back to the failure title as the body, so the dialog is never empty.
 */
private fun showMessageDialog(message: String, title: String = "") {
    Uni.showModal(
        title = title,
        content = if (message.isBlank()) SystemErrorDialogTitle else message,
        showCancel = false,
        confirmText = ModalConfirmText,
    )
}

/**
 * Shows at most one dialog and reports why access failed. The checks run in a fixed order: a
 * closed bill wins over a target, and a target wins over the generic overview message.
 */
private fun checkOverviewAuth(routeState: MutableState<PriceRouteState>): Boolean {
    if (overviewAuth(routeState)) return true
    if (routeState.value.closed) {
        showMessageDialog("\u8be5\u8f66\u8f86\u5df2\u5c01\u8d26\uff01\u4ec5\u9650\u67e5\u770b\u65e0\u6cd5\u4fee\u6539\uff1b\u5982\u9700\u4fee\u6539\u8bf7\u8054\u7cfb\u8d26\u672c\u7ba1\u7406\u5458\u89e3\u5c01\u4e4b\u540e\u518d\u64cd\u4f5c\u3002")
        return false
    }
    // Uses the target's name in the message, or a generic word when the name is blank.
    val target = routeState.value.target
    if (target != null) {
        showMessageDialog(
            "\u60a8\u6b63\u5728\u4ee5" +
                (if (target.name.isBlank()) "\u4ed6\u4eba" else target.name) +
                "\u7684\u8eab\u4efd\u67e5\u770b\u8f66\u8f86\u65e0\u6cd5\u64cd\u4f5c\uff01"
        )
        return false
    }
    showMessageDialog(OverviewErrorMessage)
    return false
}

private fun checkModifyPermission(routeState: MutableState<PriceRouteState>): Boolean {
    // The overview check runs first, so the modify-price message only appears when the page is
    // otherwise writable.
    if (!checkOverviewAuth(routeState)) return false
    if (!routeState.value.modifyPrice) {
        showMessageDialog("\u60a8\u6682\u65e0\u6743\u9650\u4fee\u6539\u8f66\u8f86\u6807\u4ef7\uff0c\u8bf7\u8054\u7cfb\u8d26\u672c\u7ba1\u7406\u5458\u5f00\u901a\u6743\u9650")
        return false
    }
    return true
}

private fun ensureRealNameFor(
    realNameRequestedState: MutableState<Boolean>,
    navigateState: State<(String, Map<String, Any?>) -> Unit>,
    action: String,
): Boolean {
    // Always returns false for unverified users, even if they confirm. The caller must stop, and
    // the flag is set before navigating.
    if (UserModel.isRealNameVerified(getUserService().user)) return true
    Uni.showModal(
        content = "\u4ec5\u5b9e\u540d\u7528\u6237\u53ef\u4ee5\u53d1\u5e03" + action,
        showCancel = true,
        cancelText = "\u53d6\u6d88",
        confirmText = ModalConfirmText,
        success = { result: UniShowModalResult ->
            if (result.confirm) {
                realNameRequestedState.value = true
                navigateState.value("pages/payment/idcard/idcard", emptyMap())
            }
        },
    )
    return false
}

// Marks the page dirty only once it has finished its initial load.
private fun touchDirty(readyState: MutableState<Boolean>, dirtyState: MutableState<Boolean>) {
    if (readyState.value) {
        dirtyState.value = true
    }
}

private fun setBill(
    cacheKey: String,
    billState: MutableState<PriceBillData>,
    readyState: MutableState<Boolean>,
    dirtyState: MutableState<Boolean>,
    data: PriceBillData,
) {
    // State, cache and dirty flag are updated together so the cached copy matches what the page
    // shows.
    billState.value = data
    PricePageStateCache.save(cacheKey, data)
    touchDirty(readyState, dirtyState)
}

// 0 means no price keyboard is active.
private fun closePriceKeyboards(controller: KeyboardCustomController, activeKeyboardState: MutableState<Int>) {
    controller.close()
    activeKeyboardState.value = 0
}

private fun openNumberKeyboard(
    controller: KeyboardCustomController,
    activeKeyboardState: MutableState<Int>,
    keyboard: Int,
    value: String,
    title: String,
    allowDecimal: Boolean,
    showClear: Boolean,
    decimalLength: Int,
    onInput: (String) -> Unit,
) {
    // Closing first resets the index to 0, then this keyboard's index is set.
    closePriceKeyboards(controller, activeKeyboardState)
    activeKeyboardState.value = keyboard
    Uni.hideKeyboard()
    controller.open(
        KeyboardCustomOptions(
            panelType = KeyboardCustomPanelType.NUMX,
            inputType = KeyboardCustomInputType.DIGITX,
            title = title,
            maxLength = 9,
            value = value,
            valueColor = Color(0xFFC40000),
            unit = "\u4e07\u5143",
            showClear = showClear,
            showConfirm = true,
            allowDecimal = allowDecimal,
            decimalLength = decimalLength,
            onInput = onInput,
            onConfirm = { text: String ->
                onInput(text)
                if (activeKeyboardState.value == keyboard) {
                    activeKeyboardState.value = 0
                }
            },
            onVisibleChange = { visible: Boolean ->
                activeKeyboardState.value = if (visible) keyboard else 0
            },
            onComplete = { text: String ->
                onInput(text)
                if (activeKeyboardState.value == keyboard) {
                    activeKeyboardState.value = 0
                }
            },
        )
    )
}

private fun syncBillToServiceAndCallback(
    billState: MutableState<PriceBillData>,
    routeState: MutableState<PriceRouteState>,
    data: PriceBillData = billState.value,
) {
    // One payload map goes to both the bill service and the event.
    val payload = data.toPayloadMap()
    // Skipped when no bill service is resolved for this route.
    resolveBillService(routeState.value.routeRegistryBillId)?.applyPriceDataFromPage(payload)
    // A blank callback id means no listener, so no event fires.
    if (routeState.value.callbackId.isNotBlank()) {
        EventUtil.fire(routeState.value.callbackId, payload)
    }
}

private suspend fun fetchWholesaleCar(
    billState: MutableState<PriceBillData>,
    wholesaleState: MutableState<WholesaleCarData>,
) {
    // Without a saved bill or a user, the wholesale state is left unchanged.
    if (billState.value.billId <= 0L || currentUserId() <= 0L) return
    try {
        val checkResult = getHttpManager().post(
            "wholesale/check/car",
            mapOf("userId" to currentUserId(), "billId" to billState.value.billId),
        )
        // 800: the car is listed in wholesale and msg carries the wholesale record id.
        if (checkResult.responseCode() != 800) {
            wholesaleState.value = WholesaleCarData()
            return
        }
        val wholesaleId = checkResult["msg"].asLong()
        val detailResult = getHttpManager().post(
            "wholesale/get/carDetails",
            mapOf("userId" to currentUserId(), "id" to wholesaleId),
        )
        // A non-200 response or missing data clears the wholesale state.
        wholesaleState.value = if (detailResult.responseCode() == 200) {
            detailResult.mapValue("data")?.toWholesaleCarData() ?: WholesaleCarData()
        } else {
            WholesaleCarData()
        }
    } catch (e: Exception) {
        logger.error("[BookCarPrice] get wholesale car failed", e.message)
        // A failed request also clears it, so a stale listing is not shown.
        wholesaleState.value = WholesaleCarData()
    }
}
