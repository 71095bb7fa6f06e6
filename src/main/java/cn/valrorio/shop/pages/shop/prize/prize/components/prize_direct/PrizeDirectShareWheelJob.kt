/*
 * Delegates to state.shareWheel, passing the scope and controller it was built with;
 * PrizeDirectHandleShareJob creates and runs it inside a coroutine it launches.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

import cn.valrorio.common.components.ShareDrawerController
import kotlinx.coroutines.CoroutineScope

internal class PrizeDirectShareWheelJob(
    private val state: PrizeDirectState,
    private val scope: CoroutineScope,
    private val controller: ShareDrawerController,
) {
    suspend fun run() {
        state.shareWheel(scope, controller)
    }
}
