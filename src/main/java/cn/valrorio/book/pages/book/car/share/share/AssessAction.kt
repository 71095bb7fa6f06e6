/*
 * Wraps onAssess as a no-argument function object that keeps its scope and state holders for later
 * calls.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class AssessAction(
    private val scope: CoroutineScope,
    private val bookState: MutableState<ShareBookItem>,
    private val billState: MutableState<ShareBill>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    /**
     * Hands over the State holders rather than snapshots of their values, so onAssess reads them
     * when it runs.
     */
    override fun invoke() {
        onAssess(scope = scope, bookState = bookState, billState = billState, latestOnBack = latestOnBack)
    }
}
