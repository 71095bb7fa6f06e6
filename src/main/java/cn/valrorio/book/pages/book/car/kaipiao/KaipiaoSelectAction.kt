/*
 * The click handler for one item: each call passes the held coroutine scope, route state, auth
 * flag, current item name and id holders, back-callback holder and the item to onSelectClick, and
 * KaipiaoItemContent remembers one instance per row.
 */
package cn.valrorio.book.pages.book.car.kaipiao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class KaipiaoSelectAction(
    private val item: KaipiaoItem,
    private val scope: CoroutineScope,
    private val routeState: MutableState<KaipiaoRouteState>,
    private val overviewAuthStore: MutableState<Boolean>,
    private val curItem: MutableState<String>,
    private val curItemId: MutableState<Long>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        onSelectClick(
            scope,
            routeState,
            overviewAuthStore,
            curItem,
            curItemId,
            latestOnBack,
            item
        )
    }
}
