/*
 * When a Compose DisposableEffect ends, removes the EventUtil listeners for me.onTab,
 * user.info.updated and main.routeTransition.finished, using the subscription ids passed at
 * construction.
 */
package cn.valrorio.user.pages.home

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class UserPageDisposableEffect(
    private val meSubscriptionId: String,
    private val userInfoSubscriptionId: String,
    private val routeTransitionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("me.onTab", meSubscriptionId)
        EventUtil.off("user.info.updated", userInfoSubscriptionId)
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
    }
}
