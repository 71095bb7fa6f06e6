/*
 * Bundles the inputs of restoreRefund into a zero-argument function object, so it can serve as a
 * plain () -> Unit callback. Plain values such as closed, routeIndex and billType are frozen at
 * construction. The MutableState and State holders are passed on as holders, so reads through them
 * see the values current when the action runs. Build a new instance whenever those frozen values
 * change.
 */
package cn.valrorio.book.pages.book.car.cost

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.CommonCostItem
import kotlinx.coroutines.CoroutineScope

class RestoreRefundAction(
    private val closed: Boolean,
    private val hasTarget: Boolean,
    private val rawOverviewAuth: Boolean,
    private val targetName: String,
    private val canModifyInfoDelegate: MutableState<Boolean>,
    private val currentCostDelegate: MutableState<CommonCostItem>,
    private val billIdDelegate: MutableState<Long>,
    private val scope: CoroutineScope,
    private val bookIdDelegate: MutableState<Long>,
    private val isRefundRoute: Boolean,
    private val billCostListDelegate: MutableState<List<CommonCostItem>>,
    private val refundCostCacheDelegate: MutableState<CommonCostItem>,
    private val isUptDelegate: MutableState<Boolean>,
    private val routeIndex: Int,
    private val billType: String,
    private val routeCostList: List<CommonCostItem>,
    private val cacheKey: String,
    private val latestOnBackDelegate: State<() -> Unit>
) : () -> Unit {
    /**
     * Forwards every captured value unchanged, in restoreRefund's parameter order, including the
     * scope and latest back callback.
     */
    override fun invoke() = restoreRefund(closed, hasTarget, rawOverviewAuth, targetName, canModifyInfoDelegate, currentCostDelegate, billIdDelegate, scope, bookIdDelegate, isRefundRoute, billCostListDelegate, refundCostCacheDelegate, isUptDelegate, routeIndex, billType, routeCostList, cacheKey, latestOnBackDelegate)
}
