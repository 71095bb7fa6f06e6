/*
 * Refreshes one car listing with a POST, with a loading indicator shown around the call. isMarket
 * picks both the endpoint and the parameter names. A 200 response toasts success, calls
 * notifyRefreshSorted with toBottom and then onBack. Any other code shows the daily-limit alert,
 * and exceptions are logged and toasted.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

class RefreshCarTask(
    private val isMarket: Boolean,
    private val userId: Long,
    private val shop: SettingShop,
    private val toBottom: Boolean,
    private val billState: MutableState<SettingBill>,
    private val onBack: () -> Unit,
) {
    suspend fun run() {
        Uni.showLoading("正在刷新")
        // In market mode the bill's sbId is sent as carId and the bill's own storeId as shopId,
        // while the setting shop's storeId becomes marketId.
        val params = if (isMarket) {
            mapOf(
                "userId" to userId,
                "carId" to billState.value.sbId,
                "marketId" to shop.storeId,
                "shopId" to billState.value.storeId,
                "toBottom" to toBottom,
            )
        } else {
            mapOf(
                "userId" to userId,
                "sbId" to billState.value.sbId,
                "storeId" to shop.storeId,
                "toBottom" to toBottom,
            )
        }
        val response = runCatching {
            httpManager.post<Map<String, Any?>>(if (isMarket) "market/refresh/car?" else "stores/refresh/car?", params)
        }
        response.onSuccess { map ->
            Uni.hideLoading()
            // Every non-200 code shows the refresh-limit alert, whatever the server's message
            // says.
            if (map.responseCode() == 200) {
                Uni.showSuccessToast("刷新成功")
                notifyRefreshSorted(billState, toBottom)
                onBack()
            } else showAlert("此车刷新次数已超限（每辆车每天最多刷新2次）")
        }
        response.onFailure { e ->
            Uni.hideLoading()
            settingLogger.error("[Setting] refresh car failed", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}
