/*
 * Loads the pay-for accounts for the options' type from paymentService, suspending until it
 * answers.
 */
package cn.valrorio.payment.components.payfor

import cn.valrorio.payment.models.PayForAccountsResult
import cn.valrorio.payment.services.paymentService

internal suspend fun fetchAccountsResult(options: PayForOptions): PayForAccountsResult =
    paymentService.getPayForUsers(options.type)
