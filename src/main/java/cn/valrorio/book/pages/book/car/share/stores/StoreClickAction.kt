/*
 * Binds one store item and the screen's shared states into a no-argument click callback, which
 * calls onStoreClick with those values and passes the item last.
 */
package cn.valrorio.book.pages.book.car.share.stores

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

internal class StoreClickAction(
    private val item: ShareStoresStoreItem,
    private val listState: MutableState<List<Bill>>,
    private val scope: CoroutineScope,
    private val saleStatusState: MutableState<String>,
    private val latestOnBackState: State<() -> Unit>,
    private val latestOnNavigateState: State<(String, Map<String, Any>) -> Unit>
) : Function0<Unit> {
    /**
     * The State holders themselves are passed on rather than their current values.
     */
    override fun invoke() {
        onStoreClick(
        listState,
        scope,
        saleStatusState,
        latestOnBackState,
        latestOnNavigateState,
        item
        )
    }
}
