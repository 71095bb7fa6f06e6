/*
 * Packages the location-pick flow as a no-argument function object, so a click handler can start
 * it with the shared filter, query and navigation states fixed at construction.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** OnLocationPickAction 触发地区选择并刷新筛选。 */
internal class OnLocationPickAction(
    private val locationSubscriptionId: MutableState<String?>,
    private val filter: MutableState<CommonFilterState>,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val saleStatus: MutableState<String>,
    private val count: MutableState<String>,
    private val condition: MutableState<Map<String, Any?>>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) : () -> Unit {

    /** 调用 onLocationPick 处理地区选择。 */
    override fun invoke() {
        // The MutableState itself is passed, not its value, so any id onLocationPick writes into
        // it is what FilterDisposeEffect later reads when it unsubscribes filter.location.
        onLocationPick(
            locationSubscriptionId = locationSubscriptionId,
            filter = filter,
            scope = scope,
            type = type,
            saleStatus = saleStatus,
            count = count,
            condition = condition,
            latestOnNavigate = latestOnNavigate,
        )
    }
}
