package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.DyAuthConfig
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsConfig
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboParam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onKsInfoServiceResult(navigate: (String, Map<String, Any>) -> Unit, result: UniShowModalResult) {
    if (result.confirm) {
        goService(navigate)
    }
}

private fun onKsInfoAccountResult(navigate: (String, Map<String, Any>) -> Unit, ksAccount: KsAccount, result: UniShowModalResult) {
    // Navigation happens only on confirm. Cancelling the modal leaves the page unchanged. The
    // account is sent as its route map, not as the object.
    if (result.confirm) {
        navigate(
            "pages/payment/live-streaming/ksInfo",
            mapOf("info" to ksAccount.toRouteMap()),
        )
    }
}

private fun onProtocol(navigate: (String, Map<String, Any>) -> Unit, protocolIndex: Int) {
    // protocolIndex 1 maps to "10". Every other value, including 0 and negatives, maps to "9".
    navigate("pages/common/protocol/protocol", mapOf("index" to if (protocolIndex == 1) "10" else "9"))
}

private fun onBuyClick(tabIndex: Int, buttonConfigState: MutableState<LiveButtonConfig>, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>, agreedState: MutableState<Boolean>, scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit, firstTextState: MutableState<String>, secondTextState: MutableState<String>, flagState: MutableState<Boolean>, refreshState: MutableIntState) {
    // Checks run in this order: the platform's sale switch first, then protocol agreement. A
    // closed sale shows its toast even when the protocol is unchecked. Any tabIndex other than 0
    // or 1 skips both switches.
    if (tabIndex == 0 && !buttonConfig(buttonConfigState).dyBuy) {
        // The toast text depends on whether the status equals "已开通". It says renewals are closed
        // for an opened account and new openings are closed otherwise.
        val t = if (zhiboParam(zhiboParamState).status == "已开通") "抖音微店暂时不接收续费" else "抖音微店暂时不接收新开"
        Uni.showToast(t)
        return
    }
    if (tabIndex == 1 && !buttonConfig(buttonConfigState).ksBuy) {
        val t = if (ksParam(ksParamState).status == "已开通") "快手微店暂时不接收续费" else "快手微店暂时不接收新开"
        Uni.showToast(t)
        return
    }
    if (!isProtocolAgreed(agreedState)) {
        Uni.showToast("请阅读并同意服务协议")
        return
    }
    requestPayment(
        scope = scope,
        tabIndex = tabIndex,
        zhiboParamState = zhiboParamState,
        ksParamState = ksParamState,
        navigate = navigate,
        firstTextState = firstTextState,
        secondTextState = secondTextState,
        flagState = flagState,
        refreshState = refreshState,
    )
}

/**
 * Each branch checks the sale switch, then the opened status, then real-name. Only then does it
 * look at the account. Index 0 takes the first branch. Every other index is handled as tab 1.
 */
private fun onFlow(tabIndex: Int, realNameDone: Boolean, dyAccount: DyAccount?, navigate: (String, Map<String, Any>) -> Unit, ksAccount: KsAccount?, buttonConfigState: MutableState<LiveButtonConfig>, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>) {
    if (tabIndex == 0) {
        if (!buttonConfig(buttonConfigState).dyBuy) {
            val t = if (zhiboParam(zhiboParamState).status == "已开通") "抖音微店暂时不接收续费" else "抖音微店暂时不接收新开"
            Uni.showToast(t)
            return
        }
        if (zhiboParam(zhiboParamState).status != "已开通") {
            Uni.showToast("您暂未开通抖音微店")
            return
        }
        if (!realNameDone) {
            Uni.showToast("请先实名认证")
            return
        }
        // Only status 1 opens the flow page. A null account, or any other status, goes to the info
        // handler with the account as it is, possibly null.
        if (dyAccount?.status == 1) {
            navigate("pages/payment/live-streaming/flow", mapOf("index" to 0))
            return
        }
        onDyInfo(dyAccount, navigate)
        return
    }
    if (!buttonConfig(buttonConfigState).ksBuy) {
        val t = if (ksParam(ksParamState).status == "已开通") "快手微店暂时不接收续费" else "快手微店暂时不接收新开"
        Uni.showToast(t)
        return
    }
    if (ksParam(ksParamState).status != "已开通") {
        Uni.showToast("您暂未开通快手微店")
        return
    }
    if (!realNameDone) {
        Uni.showToast("请先实名认证")
        return
    }
    if (ksAccount?.status == 1) {
        navigate("pages/payment/live-streaming/flow", mapOf("index" to 1))
        return
    }
    onKsInfo(ksAccount, navigate)
}

private fun DisposableEffectScope.resumeObserverEffect(owner: LifecycleOwner, refreshState: MutableIntState, runtimeState: LiveStreamingRuntimeState, pagerState: PagerState, dyScroll: ScrollState, ksScroll: ScrollState, disposeState1: MutableState<*>, disposeState2: MutableState<*>, disposeState3: MutableState<*>, disposeState4: MutableState<*>, disposeState5: MutableState<*>, disposeState6: MutableState<*>, disposeState7: MutableState<*>, disposeState8: MutableState<*>, disposeState9: MutableState<*>, disposeState10: MutableState<*>, ): DisposableEffectResult {
    // The first resume is skipped; only later resumes refresh the page.
    var first = true
    // The first flag lives in this effect run. If the effect restarts, the new observer skips its
    // first resume again.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            if (first) {
                first = false
            } else {
                refreshAll(refreshState)
            }
        }
    }
    // Adding the observer while the owner is already resumed replays ON_RESUME to it at once. The
    // skipped first resume is that replay, so opening the page does not trigger a second load on
    // top of the initial one.
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a stale observer from refreshing a page that has left
    // composition, and stops duplicate refreshes after a restart.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

private fun scrollToPage(scope: CoroutineScope, pagerState: PagerState, tabIndex: Int) {
    // animateScrollToPage suspends, so it runs in a launched coroutine. This lets click handlers
    // call scrollToPage without blocking.
    scope.launch {
        pagerState.animateScrollToPage(tabIndex)
    }
}

@Composable
private fun PagerScope.pagerPageContent(showDyIntro: Boolean, introValue: Long, dyIntroScroll: ScrollState, navigate: (String, Map<String, Any>) -> Unit, tabIndex: Int, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>, scope: CoroutineScope, showKsIntro: Boolean, ksIntroScroll: ScrollState, refreshState: MutableIntState, dyAccountsState: MutableState<List<DyAccount>>, buttonConfigState: MutableState<LiveButtonConfig>, firstTextState: MutableState<String>, secondTextState: MutableState<String>, flagState: MutableState<Boolean>, ksAccountsState: MutableState<List<KsAccount>>, index: Int, ) {
    // Page 0 is the first platform. Any other index renders the second platform's page.
    if (index == 0) {
        if (showDyIntro) {
            LiveIntroContent(
                imageUrl = "https://download.mall.example/app/dyzb-intro2.png?t=2",
                introValue = introValue,
                scrollState = dyIntroScroll,
            )
        } else {
            // When the intro is hidden, the auth page gets the current accounts, params and
            // switches on every recomposition.
            DyAuth(
                refresh = remember {
                    {
                        refreshAll(refreshState)
                    }
                },
                navigate = navigate,
                accountList = dyAccounts(dyAccountsState),
                zhiboParam = zhiboParam(zhiboParamState),
                config = DyAuthConfig(buttonConfig(buttonConfigState).dyAdd, buttonConfig(buttonConfigState).dyBuy, ),
                onPay = remember(tabIndex, zhiboParamState, ksParamState, scope, navigate) {
                    {
                        requestPayment(
                            scope = scope,
                            tabIndex = tabIndex,
                            zhiboParamState = zhiboParamState,
                            ksParamState = ksParamState,
                            navigate = navigate,
                            firstTextState = firstTextState,
                            secondTextState = secondTextState,
                            flagState = flagState,
                            refreshState = refreshState,
                        )
                    }
                },
            )
        }
    } else {
        if (showKsIntro) {
            LiveIntroContent(
                imageUrl = "https://download.mall.example/app/kszb-intro2.png?t=3",
                introValue = introValue,
                scrollState = ksIntroScroll,
            )
        } else {
            KsAuthPage(
                refresh = remember {
                    {
                        refreshAll(refreshState)
                    }
                },
                navigate = navigate,
                accountList = ksAccounts(ksAccountsState),
                ksParam = ksParam(ksParamState),
                config = KsConfig(buttonConfig(buttonConfigState).ksBuy, ),
                onPay = remember(tabIndex, zhiboParamState, ksParamState, scope, navigate) {
                    {
                        requestPayment(
                            scope = scope,
                            tabIndex = tabIndex,
                            zhiboParamState = zhiboParamState,
                            ksParamState = ksParamState,
                            navigate = navigate,
                            firstTextState = firstTextState,
                            secondTextState = secondTextState,
                            flagState = flagState,
                            refreshState = refreshState,
                        )
                    }
                },
            )
        }
    }
}

private fun toggleDyAgreement(state: MutableState<Boolean>) {
    // This flips the shared agreement state. The flip reads the current value, so two toggles in a
    // row return it to where it started.
    setProtocolAgreed(state, !isProtocolAgreed(state))
}

private fun openDyProtocol(navigate: (String, Map<String, Any>) -> Unit, protocolIndex: Int) {
    onProtocol(navigate, protocolIndex)
}

private fun buyDy(tabIndex: Int, buttonConfigState: MutableState<LiveButtonConfig>, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>, agreedState: MutableState<Boolean>, scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit, firstTextState: MutableState<String>, secondTextState: MutableState<String>, flagState: MutableState<Boolean>, refreshState: MutableIntState) {
    // Both buy entry points share onBuyClick. The sale-switch and agreement checks apply the same
    // way whichever tab button was pressed.
    onBuyClick(tabIndex, buttonConfigState, zhiboParamState, ksParamState, agreedState, scope, navigate, firstTextState, secondTextState, flagState, refreshState)
}

private fun identityAuthDy(scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit) {
    identityAuth(scope, navigate)
}

private fun goServiceDy(navigate: (String, Map<String, Any>) -> Unit) {
    goService(navigate)
}

private fun onDyInfoDy(account: DyAccount?, navigate: (String, Map<String, Any>) -> Unit) {
    onDyInfo(account, navigate)
}

private fun toggleKsAgreement(state: MutableState<Boolean>) {
    setProtocolAgreed(state, !isProtocolAgreed(state))
}

private fun openKsProtocol(navigate: (String, Map<String, Any>) -> Unit, protocolIndex: Int) {
    onProtocol(navigate, protocolIndex)
}

private fun buyKs(tabIndex: Int, buttonConfigState: MutableState<LiveButtonConfig>, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>, agreedState: MutableState<Boolean>, scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit, firstTextState: MutableState<String>, secondTextState: MutableState<String>, flagState: MutableState<Boolean>, refreshState: MutableIntState) {
    onBuyClick(tabIndex, buttonConfigState, zhiboParamState, ksParamState, agreedState, scope, navigate, firstTextState, secondTextState, flagState, refreshState)
}

private fun identityAuthKs(scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit) {
    identityAuth(scope, navigate)
}

private fun onKsInfoKs(ksAccount: KsAccount?, navigate: (String, Map<String, Any>) -> Unit) {
    onKsInfo(ksAccount, navigate)
}

private fun onFlowClick(tabIndex: Int, realNameDone: Boolean, dyAccount: DyAccount?, navigate: (String, Map<String, Any>) -> Unit, ksAccount: KsAccount?, buttonConfigState: MutableState<LiveButtonConfig>, zhiboParamState: MutableState<PaymentZhiboParam>, ksParamState: MutableState<KsParam>) {
    // The flow button passes its arguments to onFlow unchanged. All gating happens there.
    onFlow(tabIndex, realNameDone, dyAccount, navigate, ksAccount, buttonConfigState, zhiboParamState, ksParamState)
}
