package cn.valrorio.user.pages.home

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.userService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun onPatchUnused(key: String, patch: Map<String, String>) = Unit

private fun sliderValue(state: MutableState<Float>): Float = state.value

private fun setSliderValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun refreshCounts(state: UserPageState, scope: CoroutineScope, value: UserInfo) {
    val uid = value.userId
    // A missing or signed-out id clears the counters rather than leaving the previous user's
    // numbers visible.
    if (uid <= 0L) {
        state.myCoin = 0
        state.contractCount = 0
        state.smsCount = 0
        state.corps = emptyList()
        state.invoices = emptyList()
        return
    }
    scope.launch {
        val coin = withContext(Dispatchers.IO) { nextCoin(uid) }
        val contracts = withContext(Dispatchers.IO) { nextContract(uid) }
        val smsRemaining = withContext(Dispatchers.IO) { nextSms(uid) }
        val corpTotal = withContext(Dispatchers.IO) { nextCorps(uid) }
        val invoicePending = withContext(Dispatchers.IO) { nextInvoices(uid) }
        // Drop the results if another user signed in while loading.
        if (userService.getUser().userId == uid) {
            state.myCoin = coin
            state.contractCount = contracts
            state.smsCount = smsRemaining
            state.corps = corpTotal
            state.invoices = invoicePending
        }
    }
}

// A local patch is only honoured for two minutes after it was recorded.
private fun activeLocalUserPatch(state: UserPageState): Map<String, String> {
    val age = System.currentTimeMillis() - state.localUserPatchAt
    // A negative age means the clock moved back since recording, so the patch is dropped just like
    // one older than two minutes.
    return if (state.localUserPatch.isEmpty() || age !in 0..120_000) emptyMap() else state.localUserPatch
}

private fun rememberLocalUserPatch(state: UserPageState, source: Any?): Map<String, String> {
    val patch = source.asUserInfoPatch()
    if (patch.isNotEmpty()) {
        // Keys from the new patch override those still active, and the whole merged patch gets a
        // fresh two-minute window.
        state.localUserPatch = activeLocalUserPatch(state) + patch
        state.localUserPatchAt = System.currentTimeMillis()
    }
    // An empty patch leaves the stored patch and its timestamp untouched.
    return if (patch.isNotEmpty()) state.localUserPatch else activeLocalUserPatch(state)
}

private fun syncRuntimeUserToState(
    state: UserPageState,
    scope: CoroutineScope,
    patch: Map<String, String> = activeLocalUserPatch(state),
) {
    // The base is the runtime user, then the signed-in user with a positive id, then whatever the
    // page already shows.
    val base = userService.getRuntimeUserInfo()
        ?: userService.getUser().takeIf { it.userId > 0L }
        ?: state.user
    val merged = base.withUserInfoPatch(patch)
    state.user = merged.copy()
    refreshCounts(state, scope, merged)
}

private suspend fun publishPatchedRuntimeUser(base: UserInfo, patch: Map<String, String>): UserInfo {
    val current = base.withUserInfoPatch(patch)
    // Only a non-empty patch on a real user is persisted; the patched user is returned either way.
    if (patch.isNotEmpty() && current.userId > 0L) {
        withContext(Dispatchers.IO) {
            userService.saveLocalUser(current)
            userService.setRuntimeUser(current)
        }
    }
    return current
}
