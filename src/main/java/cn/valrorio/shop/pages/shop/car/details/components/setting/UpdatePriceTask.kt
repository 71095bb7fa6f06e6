/*
 * Saves a new price. It closes the price keyboard, shows loading, and runs PriceRequest under a
 * 15-second timeout. On a 200 response it hands the saved value to onSaved, calls
 * notifyCarsChanged and toasts success. Other codes toast the server message. Timeouts and other
 * errors are logged and toasted with separate texts, and any other cancellation is rethrown.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class UpdatePriceTask(
    private val priceKeyboardController: KeyboardCustomController,
    private val requestUrl: String,
    private val userId: Long,
    private val shop: SettingShop,
    private val newValue: String,
    private val billState: MutableState<SettingBill>,
    private val responseValueKey: String?,
    private val onSaved: (String) -> Unit,
) {
    suspend fun run() {
        priceKeyboardController.close()
        Uni.showLoading("修改中...")
        val response = runCatching {
            // The limit is 15,000 ms. Going past it throws TimeoutCancellationException, which
            // runCatching turns into a failure result.
            withTimeout(15_000) {
                PriceRequest(requestUrl, userId, shop, newValue, billState).request()
            }
        }
        Uni.hideLoading()

        var nextValue = newValue
        response.onSuccess { map ->
            if (map.responseCode() == 200) {
                // A non-blank "data" value from the server replaces the submitted value
                if (responseValueKey != null) {
                    // Example: for a submitted "12.5", data "12.0" saves "12.0", while blank data
                    // keeps "12.5".
                    map["data"].asString().let { nextValue = it.ifBlank { nextValue } }
                }
                onSaved(nextValue)
                notifyCarsChanged(billState)
                Uni.showSuccessToast("修改成功")
            } else {
                Uni.showFailToast(map.responseMsg("修改失败"))
            }
        }
        response.onFailure { e ->
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            settingLogger.error("[Setting] modify price failed", e.message)
            Uni.showFailToast(if (e is TimeoutCancellationException) "请求超时，请稍后再试" else "网络异常，请稍后再试")
        }

    }
}
