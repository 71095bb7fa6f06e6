/*
 * Binds one ShareBookItem to a click handler. Each call forwards that item to onBookClick, along
 * with the shared scope, the bill state and the latest navigate and back callbacks.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class BookClickAction(
    private val item: ShareBookItem,
    private val scope: CoroutineScope,
    private val billState: MutableState<ShareBill>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    /**
     * The named arguments keep each value in its slot even though their order differs from the
     * constructor.
     */
    override fun invoke() {
        onBookClick(
            scope = scope,
            billState = billState,
            latestOnNavigate = latestOnNavigate,
            latestOnBack = latestOnBack,
            item = item
        )
    }
}
