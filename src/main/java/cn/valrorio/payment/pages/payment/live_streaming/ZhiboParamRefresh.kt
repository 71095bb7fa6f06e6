/*
 * Fetches zhibo auth items on the IO dispatcher and merges them by position into the dy and ks
 * parameter states; exceptions are logged rather than thrown.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.common.utils.logger
import androidx.compose.runtime.MutableState

import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboParam
import cn.valrorio.payment.services.paymentService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshZhiboParams(
    dyParam: MutableState<PaymentZhiboParam>,
    ksParam: MutableState<KsParam>,
) {
    try {
        val items = withContext(Dispatchers.IO) {
            paymentService.initZhiboAuth()
        }
        if (items.isNotEmpty()) {
            dyParam.value = dyParam.value.mergeDy(items[0])
        }
        // Index 1 feeds ks, so a one-item result updates dy only, and any items past the second
        // are ignored.
        if (items.size > 1) {
            ksParam.value = ksParam.value.mergeKs(items[1])
        }
    } catch (e: Exception) {
        logger.error("[LiveStreamingPage] refresh items error", e.message)
    }
}
