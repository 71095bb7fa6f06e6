/*
 * Fetches the DyAccount list by returning paymentService.getDyAccounts() directly.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.services.paymentService

/**
 * 拉取抖音账号列表。
 */
internal suspend fun loadDyAccounts(): List<DyAccount> {
    return paymentService.getDyAccounts()
}
