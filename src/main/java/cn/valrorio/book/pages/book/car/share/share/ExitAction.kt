/*
 * Wraps onExit as a no-argument function object that holds the scope, the bill and book states and
 * the latest back callback.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class ExitAction(
    private val scope: CoroutineScope,
    private val billState: MutableState<ShareBill>,
    private val bookState: MutableState<ShareBookItem>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    /**
     * Every call forwards the same held references, so repeated calls reach onExit with the same
     * holders.
     */
    override fun invoke() {
        onExit(
            scope = scope,
            billState = billState,
            bookState = bookState,
            latestOnBack = latestOnBack
        )
    }
}
