/*
 * Holds the mutable state of one live streaming session, which the store builds once per session
 * id and returns on later calls.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboParam

/**
 * Only sessionId is fixed; dyScroll and ksScroll start at zero.
 */
internal data class LiveStreamingRuntimeState(
    val sessionId: String,
    var activePage: Int,
    var isAgree: Boolean,
    var config: LiveButtonConfig,
    var dyParam: PaymentZhiboParam,
    var ksParam: KsParam,
    var dyList: List<DyAccount>,
    var ksList: List<KsAccount>,
    var identityStatus: String,
    var dyScroll: Int = 0,
    var ksScroll: Int = 0,
)
