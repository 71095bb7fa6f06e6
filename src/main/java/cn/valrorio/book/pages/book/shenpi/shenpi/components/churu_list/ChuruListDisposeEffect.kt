/*
 * Implements Compose's DisposableEffectResult so that, when the effect leaves composition, six
 * event subscriptions are removed from EventUtil, each by its channel name and stored subscription
 * id. The shared navigation states are then reset.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil

/**
 * 释放时取消各事件订阅，并重置条目导航状态。
 */
internal class ChuruListDisposeEffect(
    val proposerSubscription: String,
    val approverSubscription: String,
    val refreshSubscription: String,
    val approvalSubscription: String,
    val filterSubscription: String,
    val routeTransitionSubscription: String,
    val navigationPressedKey: MutableState<String>,
    val navigationTransitionRequestId: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        // Each stored id is passed with the channel name it is paired with here. Swapping a name
        // would hand an id to the wrong channel.
        EventUtil.off("churu-waiting.proposer", proposerSubscription)
        EventUtil.off("churu-agree.approver", approverSubscription)
        EventUtil.off("churu-waiting.refresh", refreshSubscription)
        EventUtil.off("churu-waiting.shenpi", approvalSubscription)
        EventUtil.off("churu-agree.filter", filterSubscription)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
        // Both navigation states are cleared only after all unsubscribing is done, so no pressed
        // key or transition id outlives the effect.
        navigationPressedKey.value = ""
        navigationTransitionRequestId.longValue = 0L
    }
}
