/*
 * Acts as the cleanup result of a disposable effect for the page's event subscriptions: on dispose
 * it fires "mainGoHomeRefresh", removes the two handlers by their subscription ids, then calls
 * resetPageState unless the preserve flag is set.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil

private class PermissionRefreshDisposable(
    private val permissionSubscription: String,
    private val refreshSubscription: String,
    private val preserveStateForChildNavigation: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Fired before the early return, so the refresh event and both unsubscriptions happen even
        // when page state is preserved.
        EventUtil.fire("mainGoHomeRefresh", mapOf())
        EventUtil.off("shenpi.getPermission", permissionSubscription)
        EventUtil.off("refreshShenpi", refreshSubscription)
        if (preserveStateForChildNavigation.value) return
        resetPageState()
    }
}
