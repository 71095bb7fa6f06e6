/*
 * Unregisters the message refresh and route-transition-finished listeners, each by the id it was
 * registered under, when the effect is disposed.
 */
package cn.valrorio.msg.pages.msg.message

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class MessageRefreshDisposable(
    private val refreshId: String,
    private val routeTransitionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("message.refresh", refreshId)
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
    }
}
