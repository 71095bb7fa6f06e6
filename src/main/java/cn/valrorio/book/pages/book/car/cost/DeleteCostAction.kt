/*
 * Bundles the many inputs of deleteCost into a zero-argument function object, so it can be passed
 * wherever a plain () -> Unit callback is expected. Flags such as closed, hasTarget and
 * rawOverviewAuth are fixed when the object is built. The MutableState holders are forwarded as
 * holders rather than snapshots, so any read made through them reflects the state when the action
 * runs.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.CommonCostItem
import kotlinx.coroutines.CoroutineScope

class DeleteCostAction(
    private val isAdjustPriceMode: Boolean,
    private val adjustPriceEventKey: String,
    private val cacheKey: String,
    private val latestOnBackDelegate: State<() -> Unit>,
    private val closed: Boolean,
    private val hasTarget: Boolean,
    private val rawOverviewAuth: Boolean,
    private val targetName: String,
    private val isAddDelegate: MutableState<Boolean>,
    private val currentCostDelegate: MutableState<CommonCostItem>,
    private val billIdDelegate: MutableState<Long>,
    private val routeIndex: Int,
    private val billType: String,
    private val routeCostList: List<CommonCostItem>,
    private val bookIdDelegate: MutableState<Long>,
    private val canDelCostDelegate: MutableState<Boolean>,
    private val scope: CoroutineScope
) : () -> Unit {
    /**
     * Forwards every captured value unchanged, in deleteCost's parameter order, including the
     * coroutine scope and the back-navigation state.
     */
    override fun invoke() = deleteCost(isAdjustPriceMode, adjustPriceEventKey, cacheKey, latestOnBackDelegate, closed, hasTarget, rawOverviewAuth, targetName, isAddDelegate, currentCostDelegate, billIdDelegate, routeIndex, billType, routeCostList, bookIdDelegate, canDelCostDelegate, scope)
}
