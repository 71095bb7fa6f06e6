/*
 * Runs when the live-streaming page's DisposableEffect leaves composition. It stops observing the
 * lifecycle and copies the page's current state into a LiveStreamingRuntimeState, which outlives
 * the composition. That state covers the pager page, the agreement flag, the config, both
 * parameter objects, both account lists, the identity status and both scroll offsets. The payment
 * callback is unregistered only when no payment is pending.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboParam

/**
 * Every constructor argument is a handle to live page state, and dispose reads each one's value at
 * the moment of disposal.
 */
private class LiveStreamingPageDisposeResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val runtimeState: LiveStreamingRuntimeState,
    private val pagerState: PagerState,
    private val dyScrollState: ScrollState,
    private val ksScrollState: ScrollState,
    private val isAgree: MutableState<Boolean>,
    private val config: MutableState<AppConfig?>,
    private val dyParam: MutableState<PaymentZhiboParam?>,
    private val ksParam: MutableState<KsParam?>,
    private val dyList: MutableState<MutableList<DyAccount>?>,
    private val ksList: MutableState<MutableList<KsAccount>?>,
    private val identityStatus: MutableState<String>,
    private val paymentPending: MutableState<Boolean>,
    private val paymentCallbackKey: MutableState<String>,
    private val paymentCallbackSubscription: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no lifecycle event reaches it while the state is being
        // copied or after disposal.
        lifecycleOwner.lifecycle.removeObserver(observer)
        runtimeState.activePage = pagerState.currentPage
        runtimeState.agree = isAgree.value
        runtimeState.config = config.value
        runtimeState.dyParam = dyParam.value
        runtimeState.ksParam = ksParam.value
        runtimeState.dyList = dyList.value
        runtimeState.ksList = ksList.value
        runtimeState.identityStatus = identityStatus.value
        // ScrollState.value is the scroll offset in pixels, not an item index.
        runtimeState.dyScroll = dyScrollState.value
        runtimeState.ksScroll = ksScrollState.value
        // Keep the callback registered while a payment is still pending.
        if (!paymentPending.value) {
            unregisterPaymentCallback(paymentCallbackKey, paymentCallbackSubscription)
        }
    }
}
