package cn.valrorio.user.pages.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun refreshUserData(state: UserPageState, scope: CoroutineScope) {
    // The flag drops overlapping refreshes; the finally block below resets it even when a fetch
    // throws or the coroutine is cancelled.
    if (state.refreshing) return
    state.refreshing = true
    scope.launch {
        try {
            // Stages publish in order: cached runtime user, refreshed user, then VIP user. Each
            // one that returns a user overwrites state.user and refreshes counts.
            val localPatch = activeLocalUserPatch(state)
            userService.getRuntimeUserInfo()?.let { runtime ->
                publishPatchedRuntimeUser(runtime, localPatch).also {
                    state.user = it.copy()
                    refreshCounts(state, scope, it)
                }
            }
            val refreshedUser = withContext(Dispatchers.IO) { fetchRefreshedUser() }
            if (refreshedUser != null) {
                // The local patch is read again at each stage, so a patch recorded during an
                // earlier await still covers later server data.
                publishPatchedRuntimeUser(refreshedUser, activeLocalUserPatch(state)).also {
                    state.user = it.copy()
                    refreshCounts(state, scope, it)
                }
            }
            val refreshedVipUser = withContext(Dispatchers.IO) { fetchRefreshedVipUser() }
            if (refreshedVipUser != null) {
                publishPatchedRuntimeUser(refreshedVipUser, activeLocalUserPatch(state)).also {
                    state.user = it.copy()
                    refreshCounts(state, scope, it)
                }
            }
        } finally {
            state.refreshing = false
        }
    }
}

private fun beginMenuAction(state: UserPageState, key: String): Long? {
    // A nonzero id means a transition is pending, so further taps are ignored until it is cleared.
    if (state.navigationTransitionRequestId != 0L) return null
    val requestId = System.nanoTime()
    state.navigationPressedKey = key
    state.navigationTransitionRequestId = requestId
    return requestId
}

private fun finishMenuAction(state: UserPageState, requestId: Long) {
    // A stale request id must not clear state that now belongs to a newer action.
    if (state.navigationTransitionRequestId != requestId) return
    state.navigationPressedKey = ""
    state.navigationTransitionRequestId = 0L
}

private fun navigateMenu(
    scope: CoroutineScope,
    state: UserPageState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    key: String,
    routeName: String,
    params: Map<String, Any> = emptyMap()
) {
    val requestId = beginMenuAction(state, key) ?: return
    scope.launch {
        // Let two frames pass before navigating.
        withFrameNanos { }
        withFrameNanos { }
        // Navigation is skipped if the pending id was cleared or replaced during the two frames.
        if (state.navigationTransitionRequestId != requestId) return@launch
        openUserRoute(
            routeName,
            params + mapOf("__routeTransitionRequestId" to requestId),
            onNavigate
        )
    }
}

private fun DisposableEffectScope.userPageEffect(
    state: UserPageState,
    scope: CoroutineScope,
    navigating: State<Boolean>
): DisposableEffectResult {
    val refreshListener = EventUtil.on("me.onTab") {
        syncRuntimeUserToState(state, scope)
        refreshUserData(state, scope)
    }
    val userInfoUpdatedListener = EventUtil.on("user.info.updated") { payload ->
        syncRuntimeUserToState(state, scope, rememberLocalUserPatch(state, payload))
        refreshUserData(state, scope)
    }
    val navigationFinishedListener = EventUtil.on("main.routeTransition.finished") { payload ->
        val requestId = asStringValue(asObjectMap(payload)["__routeTransitionRequestId"]).toLongOrNull() ?: 0L
        if (requestId != 0L && requestId == state.navigationTransitionRequestId) {
            // The pressed key stays set while navigation is still in progress.
            if (!navigating.value) state.navigationPressedKey = ""
            state.navigationTransitionRequestId = 0L
        }
    }
    // All three listeners are removed so they do not outlive this effect.
    return onDispose {
        EventUtil.off(refreshListener)
        EventUtil.off(userInfoUpdatedListener)
        EventUtil.off(navigationFinishedListener)
    }
}

private fun openUserInfoRoute(onNavigate: (String, Map<String, Any>) -> Unit) {
    openUserRoute("pages/user/uinfo/uinfo/uinfo", onNavigate = onNavigate)
}

private fun openIdcardClick(info: UserInfo, onNavigate: (String, Map<String, Any>) -> Unit) {
    openIdcardPage(info, onNavigate)
}

private fun openCorpClick(
    info: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    openCorpPage(info, scope, onNavigate)
}

private fun openMyCoinClick(onNavigate: (String, Map<String, Any>) -> Unit) {
    openUserRoute("pages/payment/coin-shop/my-coin/myCoin", onNavigate = onNavigate)
}

private fun openVipClick(onNavigate: (String, Map<String, Any>) -> Unit) {
    openUserRoute("pages/payment/vip/vip", onNavigate = onNavigate)
}

private fun openInvoiceClick(
    info: UserInfo,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    openInvoicePage(info, scope, onNavigate)
}
