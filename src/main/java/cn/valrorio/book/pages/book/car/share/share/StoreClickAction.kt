/*
 * Binds one ShareStoreItem to a click handler. The handler passes the item, the bill state, the
 * scope and the latest back callback to onStoreClick.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class StoreClickAction(
    private val item: ShareStoreItem,
    private val billState: MutableState<ShareBill>,
    private val scope: CoroutineScope,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    /**
     * Unlike BookClickAction, it passes no navigate callback.
     */
    override fun invoke() {
        onStoreClick(
            billState = billState,
            scope = scope,
            latestOnBack = latestOnBack,
            item = item
        )
    }
}
