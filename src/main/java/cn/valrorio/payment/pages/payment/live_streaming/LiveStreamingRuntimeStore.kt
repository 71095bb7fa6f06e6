/*
 * Keeps one live streaming state and returns it on each call. It rebuilds that state from the
 * params map, the button config and the user's identity status only when the session id changes.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.common.services.getUserService
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboParam
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asMapList

internal object LiveStreamingRuntimeStore {
    private var current: LiveStreamingRuntimeState? = null

    /**
     * Synchronized so that concurrent callers can't each build a state and replace one another's.
     */
    @Synchronized
    fun obtain(
        sessionId: String,
        params: Map<String, Any?>,
        initialPage: Int,
    ): LiveStreamingRuntimeState {
        val existing = current
        // The state is kept while the session stays the same; a new session rebuilds it.
        if (existing == null || existing.sessionId != sessionId) {
            // The "list" entry fills only the list for the initial page: page 0 maps it to
            // DyAccount, page 1 maps it to KsAccount, and any other page leaves both lists empty.
            val orderList = asMapList(params["list"])
            current = LiveStreamingRuntimeState(
                sessionId = sessionId,
                activePage = initialPage,
                isAgree = false,
                config = readLiveButtonConfig(),
                dyParam = asMap(params["dyParam"])?.let(::PaymentZhiboParam) ?: PaymentZhiboParam(),
                ksParam = asMap(params["ksParam"])?.let(::KsParam) ?: KsParam(),
                dyList = if (initialPage == 0) {
                    orderList.map(::DyAccount)
                } else {
                    emptyList()
                },
                ksList = if (initialPage == 1) {
                    orderList.map(::KsAccount)
                } else {
                    emptyList()
                },
                identityStatus = getUserService().user.identity.status,
            )
        }
        // Non-null here, since the branch above sets it whenever it was missing or stale.
        return current!!
    }
}
