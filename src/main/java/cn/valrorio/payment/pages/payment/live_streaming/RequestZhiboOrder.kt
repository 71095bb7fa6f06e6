/*
 * Asks the payment service for a unified order, using the param's zhiboId as product id and its
 * price.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.PaymentZhiboParam
import cn.valrorio.payment.services.paymentService

internal suspend fun requestZhiboOrder(param: PaymentZhiboParam): CashierOrderInfo? {
    return paymentService.unifiedZhiboOrder(productId = param.zhiboId, price = param.price)
}
