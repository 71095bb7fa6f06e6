/*
 * Looks up the VIP items for one user by passing only that user's id to paymentService, suspending
 * until the result arrives.
 */
package cn.valrorio.payment.components.payfor

import cn.valrorio.payment.models.PayForUser
import cn.valrorio.payment.models.PayForVipItemsResult
import cn.valrorio.payment.services.paymentService

internal suspend fun fetchVipItemsResult(user: PayForUser): PayForVipItemsResult =
    paymentService.getPayForVipItems(user.userId)
