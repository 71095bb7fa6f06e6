/*
 * Submits a share on PrizeLikeState by handing handleSubmit a block that launches shareWheel.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_like

import cn.valrorio.common.components.ShareDrawerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 处理分享提交
 */
internal suspend fun PrizeLikeState.handleShareSubmit(scope: CoroutineScope, controller: ShareDrawerController) {
    // launch returns at once, so the block does not wait for shareWheel to finish.
    handleSubmit { scope.launch { shareWheel(scope, controller) } }
}
