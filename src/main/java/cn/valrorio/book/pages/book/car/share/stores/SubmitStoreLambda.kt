/*
 * Packages a submit call for one store and a list of ids as a suspending block. Invoking it calls
 * submitStore with the screen states, the item and the ids, in that function's parameter order.
 */
package cn.valrorio.book.pages.book.car.share.stores

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.models.Bill

import kotlinx.coroutines.CoroutineScope

internal class SubmitStoreLambda(
    private val item: ShareStoresStoreItem,
    private val ids: List<Long>,
    private val saleStatusState: MutableState<String>,
    private val latestOnBackState: State<() -> Unit>,
    private val listState: MutableState<List<Bill>>,
    private val latestOnNavigateState: State<(String, Map<String, Any>) -> Unit>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        submitStore(
        saleStatusState,
        latestOnBackState,
        listState,
        latestOnNavigateState,
        item,
        ids
        )
    }
}
