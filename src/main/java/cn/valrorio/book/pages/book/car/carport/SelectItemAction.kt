/*
 * Packages the selection of one item as a no-argument lambda, so a list row can take a ready-made
 * click handler. Every value is captured at construction, including overviewAuth as a plain
 * Boolean, so a later permission change reaches this action only if a new one is built.
 */
package cn.valrorio.book.pages.book.car.carport

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.services.BookCustomItem

import kotlinx.coroutines.CoroutineScope

/** 选择车型动作。 */
private class SelectItemAction(
    private val item: BookCustomItem,
    private val scope: CoroutineScope,
    private val overviewAuth: Boolean,
    private val routeState: MutableState<CarportRouteState>,
    private val currentItem: MutableState<String>,
    private val currentItemId: MutableState<Long>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    /**
     * Forwards the item and all captured states to carportScreenSelectItem, which decides what
     * selecting does; latestOnBack is passed as a State rather than as its current value.
     */
    override fun invoke() {
        carportScreenSelectItem(
            scope = scope,
            overviewAuth = overviewAuth,
            routeState = routeState,
            currentItem = currentItem,
            currentItemId = currentItemId,
            latestOnBack = latestOnBack,
            item = item
        )
    }
}
