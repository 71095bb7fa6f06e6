/*
 * Runs an Alipay payment through the SDK's PayTask and maps its result map into an
 * AlipayPayResult. pay rejects a missing current activity or blank order info with its own status
 * codes before touching the SDK, and runs payV2 on the IO dispatcher.
 */
package cn.valrorio.common.services

import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AlipayService private constructor() {
    private val logger = Logger("AlipayService")

    suspend fun pay(orderInfo: String): AlipayPayResult {
        val activity = Uni.currentActivity ?: run {
            logger.error("[AlipayService] pay failed: current activity is null")
            return AlipayPayResult(resultStatus = "ACTIVITY_NULL", memo = "支付初始化失败")
        }

        // Trimming means whitespace-only order info such as "  " is rejected as empty.
        val safeOrderInfo = orderInfo.trim()
        if (safeOrderInfo.isEmpty()) {
            logger.error("[AlipayService] pay failed: orderInfo is empty")
            return AlipayPayResult(resultStatus = "ORDER_INFO_EMPTY", memo = "支付参数为空")
        }

        return withContext(Dispatchers.IO) {
            try {
                // A null result map becomes empty, giving empty status, memo and result fields.
                val payResult = PayTask(activity).payV2(safeOrderInfo, true) ?: emptyMap()
                AlipayPayResult(
                    resultStatus = payResult["resultStatus"].orEmpty(),
                    memo = payResult["memo"].orEmpty(),
                    result = payResult["result"].orEmpty(),
                    rawData = payResult
                )
            } catch (error: Exception) {
                logger.error("[AlipayService] pay failed", error.message)
                // SDK exceptions come back as an SDK_ERROR result with the message as memo instead
                // of being thrown.
                AlipayPayResult(resultStatus = "SDK_ERROR", memo = error.message.orEmpty())
            }
        }
    }

    companion object {
        @Volatile
        private var instance: AlipayService? = null

        fun getInstance(): AlipayService {
            // The second null check under the lock stops two threads from both creating an
            // instance.
            return instance ?: synchronized(this) {
                instance ?: AlipayService().also { instance = it }
            }
        }
    }
}
