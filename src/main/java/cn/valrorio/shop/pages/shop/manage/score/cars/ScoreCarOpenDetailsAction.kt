/*
 * Callback that opens the details page for one score car through openDetails. It ignores its
 * ShopCar argument, so the captured item decides what opens.
 */
package cn.valrorio.shop.pages.shop.manage.score.cars

import cn.valrorio.common.models.ShopCar
import kotlinx.coroutines.CoroutineScope

internal class ScoreCarOpenDetailsAction(
    private val item: ScoreCarItem,
    private val scope: CoroutineScope,
    private val state: ScoreCarsState,
    private val onNavigate: (String, Map<String, Any?>) -> Unit
) : (ShopCar) -> Unit {
    override fun invoke(it: ShopCar) {
        openDetails(scope, state, onNavigate, item)
    }
}
