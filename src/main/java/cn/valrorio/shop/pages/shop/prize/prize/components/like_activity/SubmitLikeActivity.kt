/*
 * Suspending wrapper that passes the submit request and its three callbacks unchanged to the
 * state's handleSubmit.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.submitLikeActivity(
    state: LikeActivityState,
    afterConfirm: () -> Unit,
    onSaved: () -> Unit,
    onBack: () -> Unit,
) {
    state.handleSubmit(afterConfirm, onSaved, onBack)
}
