/*
 * Fetches ks accounts directly; exceptions reach the caller and there is no dispatcher switch.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.services.paymentService

internal suspend fun loadKsAccounts(): List<KsAccount> = paymentService.getKsAccounts()
