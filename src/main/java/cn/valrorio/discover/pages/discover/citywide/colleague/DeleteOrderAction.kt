/*
 * Deletes an order on the IO dispatcher while a loading message is shown, then passes the
 * service's success flag and message, a fixed success text and onBack to showActionResult.
 */
package cn.valrorio.discover.pages.discover.citywide.colleague

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.services.citywideService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteOrderAction(
    userId: Long,
    orderModel: Map<String, Any?>,
    orderState: MutableState<Map<String, Any?>>,
    onBack: () -> Unit,
) {
    Uni.showLoading("请稍候...")
    // The service call runs on the IO dispatcher, and the function resumes on the caller's context
    // before showing the result.
    val result = withContext(Dispatchers.IO) {
        // Prefer the loaded order's id, falling back to the list model's id
        citywideService.deleteOrder(
            userId,
            orderValue(orderState).cwLong("orderId", orderModel.cwLong("orderId")),
        )
    }
    showActionResult(onBack, result.success, result.message, "已删除")
}
