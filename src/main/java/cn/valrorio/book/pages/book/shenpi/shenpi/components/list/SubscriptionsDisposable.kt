/*
 * Tears down the list's event wiring when its effect is disposed. Each of the eight stored
 * subscription ids is removed from the EventUtil event it was registered under. The shared
 * navigation state is then reset.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil

internal class SubscriptionsDisposable(
    private val proposerSubscription: String,
    private val approverSubscription: String,
    private val refreshSubscription: String,
    private val approvalSubscription: String,
    private val typeSubscription: String,
    private val itemSubscription: String,
    private val payAccountSubscription: String,
    private val routeTransitionSubscription: String,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState
) : DisposableEffectResult {
    override fun dispose() {
        // Each id is passed with the event name it belongs to; swapping two would hand an id to
        // the wrong event.
        EventUtil.off("shenpi-waiting.proposer", proposerSubscription)
        EventUtil.off("shenpi-agree.approver", approverSubscription)
        EventUtil.off("shenpi-waiting.refresh", refreshSubscription)
        EventUtil.off("shenpi-waiting.shenpi", approvalSubscription)
        EventUtil.off("shenpi-waiting.type", typeSubscription)
        EventUtil.off("shenpi-waiting.item", itemSubscription)
        EventUtil.off("shenpi-waiting.pay-account", payAccountSubscription)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
        // After all listeners are off, the setters reset the pressed navigation key to an empty
        // string and the transition request id to 0.
        setNavigationPressedKey(navigationPressedKey, "")
        setNavigationTransitionRequestId(navigationTransitionRequestId, 0L)
    }
}
