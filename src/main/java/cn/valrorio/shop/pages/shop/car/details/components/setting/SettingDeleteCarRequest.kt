/*
 * Sends the delist request for the current bill, choosing the endpoint and payload shape by
 * isMarket, and reports the outcome through loading indicators, toasts and the logger.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

internal suspend fun settingDeleteCarRequest(
    isMarket: Boolean,
    userId: Long,
    shop: SettingShop,
    billState: MutableState<SettingBill>,
    onBack: () -> Unit,
) {
    Uni.showLoading("正在下架")
    // The market payload sends the bill's sbId as carId, shop.storeId as marketId and the bill's
    // storeId as shopId; the store payload sends sbId and shop.storeId.
    val payload = if (isMarket) {
        mapOf(
            "userId" to userId,
            "carId" to billState.value.sbId,
            "marketId" to shop.storeId,
            "shopId" to billState.value.storeId,
        )
    } else {
        mapOf(
            "userId" to userId,
            "sbId" to billState.value.sbId,
            "storeId" to shop.storeId,
        )
    }
    val endpoint = if (isMarket) "market/del/car?" else "stores/delete/bill?"
    runCatching {
        httpManager.post<Map<String, Any?>>(endpoint, payload)
    }.onSuccess { response ->
        Uni.hideLoading()
        // Only code 200 notifies listeners and then leaves the page; any other code shows the
        // server message, falling back to a default.
        if (response.responseCode() == 200) {
            Uni.showSuccessToast("下架成功")
            notifyCarDeleted(billState)
            onBack()
        } else {
            Uni.showFailToast(response.responseMsg("下架失败"))
        }
    }.onFailure { error ->
        Uni.hideLoading()
        settingLogger.error("[Setting] delete car failed", error.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}
