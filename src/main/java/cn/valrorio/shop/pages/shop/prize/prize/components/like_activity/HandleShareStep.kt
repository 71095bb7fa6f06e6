package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

import cn.valrorio.common.components.ShareDrawerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Submits the form first; once submitted, shares the wheel in a new coroutine.
internal suspend fun handleShareStep(state: LikeActivityState, scope: CoroutineScope, controller: ShareDrawerController) {
    // shareWheel runs only after handleSubmit calls afterConfirm, so a failed submit never shares. It
    // runs in its own coroutine launched on scope.
    state.handleSubmit(afterConfirm = { scope.launch { state.shareWheel(scope, controller) } })
}
