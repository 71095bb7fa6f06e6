/*
 * Small helpers for the prize detail page. There are empty callbacks for actions and keyed
 * results, and a wrapper that hides the loading indicator before running an action. Private
 * pass-throughs register like and right-setting handlers on PrizeDetailPageState, or launch the
 * detail share, with or without a result handler, in the given coroutine scope.
 */
package cn.valrorio.shop.pages.shop.prize.detail

import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun noOpAction() {}

fun ignoreResult(key: String, payload: Map<*, *>) {}

/**
 * The loading indicator is hidden before the action runs, so anything the action shows appears
 * with no spinner left over.
 */
fun hideLoadingThen(action: () -> Unit) {
    Uni.hideLoading()
    action()
}

private fun setRightSetting(state: PrizeDetailPageState, handler: (String, Map<*, *>) -> Unit) {
    state.onRightSettingClick(handler)
}

private fun setLike(state: PrizeDetailPageState, handler: (String, Map<*, *>) -> Unit) {
    state.onLikeClick(handler)
}

private fun shareDetail(scope: CoroutineScope, state: PrizeDetailPageState, shareController: ShareDrawerController) {
    scope.launch {
        shopPrizeDetailShare(state, scope, shareController)
    }
}

private fun shareDetailWithCallback(
    scope: CoroutineScope,
    state: PrizeDetailPageState,
    shareController: ShareDrawerController,
    handler: (String, Map<*, *>) -> Unit
) {
    scope.launch {
        shopPrizeDetailShareWithCallback(state, scope, shareController, handler)
    }
}
