/*
 * Thin wrapper that forwards a share result to the page state's onShareResult with the given scope
 * and drawer controller.
 */
package cn.valrorio.shop.pages.shop.prize.detail

import cn.valrorio.common.components.ShareDrawerController

import kotlinx.coroutines.CoroutineScope

/** 处理详情页分享结果回调。 */
private suspend fun shareResultAction(
    state: PrizeDetailPageState,
    scope: CoroutineScope,
    controller: ShareDrawerController,
) {
    state.onShareResult(scope, controller)
}
