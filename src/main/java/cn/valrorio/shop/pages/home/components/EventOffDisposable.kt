/*
 * Unsubscribes six event listeners when the Compose disposable effect that owns this object ends.
 * Handlers registered by the home page then stop firing after it leaves composition. Each listener
 * id is paired with its event name. Five names are fixed, while the VIN search event name is
 * supplied by the caller.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class EventOffDisposable(
    private val refreshCarsId: String,
    private val carToTopId: String,
    private val carToBottomId: String,
    private val vinSearchEvent: String,
    private val vinSearchId: String,
    private val routeTransitionId: String,
    private val goHomeId: String
) : DisposableEffectResult {
    // 销毁时取消所有事件订阅
    override fun dispose() {
        EventUtil.off("minishop-refreshCarsInfo", refreshCarsId)
        EventUtil.off("shop.car.toTop", carToTopId)
        EventUtil.off("shop.car.toBottom", carToBottomId)
        EventUtil.off(vinSearchEvent, vinSearchId)
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
        EventUtil.off("mainGoHomeRefresh", goHomeId)
    }
}
