/*
 * Sends a cancel request with the state's current order id and the runtime user id, and returns
 * the response as a map.
 */
package cn.valrorio.discover.pages.discover.qimoyi.qimoyi

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.models.CashierOrderInfo

internal suspend fun cancelOrderIfNeeded(order: MutableState<CashierOrderInfo>): Map<String, Any?> = httpManager.post("qimoyiBuy/cancel/order", mapOf("userId" to userService.getRuntimeUserId(), "orderId" to order.value.id))
