package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager

// 取消未支付订单
suspend fun requestCancelUnpaidOrder(order: MutableState<MaintainRecordOrder>) =
  httpManager.post<Map<String, Any?>>(
    "maintainRecordBuy/cancel/order", mapOf(
      "userId" to userService.user.userId,
      "orderId" to order.value.id,
    )
  )
