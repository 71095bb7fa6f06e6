/*
 * Starts four concurrent coroutines in the receiver scope that refresh the live-streaming page's
 * identity status, Dy and Ks parameters, and Dy and Ks account lists, with each result written
 * into the MutableState passed for it. The launches have no ordering between them, so any of the
 * states may update first.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.logger
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboParam
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun CoroutineScope.startLiveStreamingLoads(
    identityStatus: MutableState<String>,
    dyParam: MutableState<PaymentZhiboParam>,
    ksParam: MutableState<KsParam>,
    dyList: MutableState<List<DyAccount>>,
    ksList: MutableState<List<KsAccount>>,
) {
    launch {
        refreshIdentityStatus(identityStatus)
    }
    launch {
        refreshZhiboParams(dyParam, ksParam)
    }
    launch {
        refreshDyAccounts(dyList)
    }
    launch {
        try {
            // The service call runs on the IO dispatcher, and ksList is assigned only after it
            // returns, so if the call fails the previous list stays in place.
            ksList.value = withContext(Dispatchers.IO) { paymentService.getKsAccounts() }
        } catch (e: Exception) {
            // Only the message is logged, and the exception is caught here, so this coroutine ends
            // normally.
            logger.error("[LiveStreamingPage] refresh ks accounts error", e.message)
        }
    }
}
