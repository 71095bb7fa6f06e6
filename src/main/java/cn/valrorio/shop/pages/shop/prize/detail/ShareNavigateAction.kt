/*
 * Thin wrapper that forwards the share action to the page state with the coroutine scope, the
 * share drawer controller and the navigation callback.
 */
package cn.valrorio.shop.pages.shop.prize.detail

import cn.valrorio.common.components.ShareDrawerController

import kotlinx.coroutines.CoroutineScope

/** 处理详情页分享动作。 */
private suspend fun shareNavigateAction(
    state: PrizeDetailPageState,
    scope: CoroutineScope,
    controller: ShareDrawerController,
    onNavigate: (String, Map<String, Any?>) -> Unit,
) {
    state.onShare(scope, controller, onNavigate)
}
