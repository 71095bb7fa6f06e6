/*
 * Cleans up after the message page's disposable effect. On dispose it first saves the list's
 * scroll position for the user, then removes the five event listeners whose ids it holds, one id
 * per event name.
 */
package cn.valrorio.msg.pages.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class MsgPageDisposable(
    private val onTabId: String,
    private val reloadId: String,
    private val delId: String,
    private val unreadId: String,
    private val routeTransitionId: String,
    private val state: MsgPageState,
    private val listState: LazyListState,
    private val userId: Long
) : DisposableEffectResult {
    override fun dispose() {
        // The position is saved before any listener is detached, and each later off call pairs an
        // event name with its own id.
        saveListPosition(state, listState, userId)
        EventUtil.off("msg.onTab",                       onTabId)
        EventUtil.off("message.reload",                  reloadId)
        EventUtil.off("message.del",                     delId)
        EventUtil.off("message.new-message.updated",     unreadId)
        EventUtil.off("main.routeTransition.finished",   routeTransitionId)
    }
}
