/*
 * Cleanup that runs when the car details effect is disposed. It unregisters the two event
 * listeners by their ids, broadcasts a return event tokened with the current time, hides the
 * loading indicator, and, when a page visit id was recorded, reports leaving that page from a
 * coroutine in the given scope.
 */
package cn.valrorio.shop.pages.shop.car.details

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ShopCarDetailsDisposeEffect(
    private val updateInfoId: String,
    private val refreshCarId: String,
    private val scope: CoroutineScope,
    private val visitPageId: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("details-updateInfo", updateInfoId)
        EventUtil.off("details-refreshCar", refreshCarId)
        EventUtil.fire("minishop-returnShake", mapOf("token" to System.currentTimeMillis()))
        Uni.hideLoading()
        // A visit id of 0 skips the leave report entirely.
        if (visitPageIdValue(visitPageId) != 0) {
            scope.launch {
                // The id is read again when the coroutine runs, so it reflects the state at that
                // moment rather than at the check.
                systemService.leavePage(visitPageIdValue(visitPageId))
            }
        }
    }

    private fun visitPageIdValue(state: MutableIntState): Int {
        return state.intValue
    }
}
