/*
 * Fetches dy accounts on the IO dispatcher and writes them into a Compose state; any exception is
 * logged and the state keeps its previous list.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.common.utils.logger
import androidx.compose.runtime.MutableState

import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshDyAccounts(dyList: MutableState<List<DyAccount>>) {
    try {
        val accounts = withContext(Dispatchers.IO) {
            paymentService.getDyAccounts()
        }
        // Runs back on the caller's context after withContext returns, so the state is not written
        // from the IO thread.
        dyList.value = accounts
    } catch (e: Exception) {
        logger.error("[LiveStreamingPage] refresh dy accounts error", e.message)
    }
}
