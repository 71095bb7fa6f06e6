/*
 * Hands state.handleSubmit a callback that, when invoked, launches a coroutine in the given scope
 * running PrizeDirectShareWheelJob with the same state, scope and controller, so wheel sharing
 * runs apart from the suspended submit call.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.prize_direct

import cn.valrorio.common.components.ShareDrawerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrizeDirectHandleShareJob(
    private val state: PrizeDirectState,
    private val scope: CoroutineScope,
    private val controller: ShareDrawerController,
) {
    suspend fun run() {
        state.handleSubmit {
            scope.launch {
                PrizeDirectShareWheelJob(state, scope, controller).run()
            }
        }
    }
}
