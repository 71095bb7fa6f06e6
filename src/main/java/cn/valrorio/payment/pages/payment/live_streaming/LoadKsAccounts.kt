/*
 * Suspends while the shared payment service fetches the account list, so call it from a coroutine.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.services.paymentService

private suspend fun loadKsAccounts(): List<KsAccount> {
    return paymentService.getKsAccounts()
}
