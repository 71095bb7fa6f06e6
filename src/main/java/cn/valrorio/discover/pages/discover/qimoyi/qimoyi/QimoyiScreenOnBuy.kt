/*
 * Creates an order from the state's current item through the payment service, and the result can
 * be null.
 */
package cn.valrorio.discover.pages.discover.qimoyi.qimoyi

import androidx.compose.runtime.MutableState
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.QmyItem
import cn.valrorio.payment.services.paymentService

internal suspend fun onBuy(qmyItem: MutableState<QmyItem>): CashierOrderInfo? = paymentService.unifiedQmyOrder(qmyItem.value)
