/*
 * Deletes an order: shows a loading indicator, runs the delete request on the IO dispatcher, then
 * reports the outcome through showActionResult with a completion message and the back callback.
 */
package cn.valrorio.discover.pages.discover.citywide.order

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteOrder(
    userId: Long,
    orderModel: Map<String, Any?>,
    orderDelegate: MutableState<Map<String, Any?>?>,
    onBack: () -> Unit,
) {
    Uni.showLoading("请稍候...")
    val result = withContext(Dispatchers.IO) { deleteOrderResult(userId, orderModel, orderDelegate) }
    showActionResult(onBack, result.success, result.message, "已删除")
}
