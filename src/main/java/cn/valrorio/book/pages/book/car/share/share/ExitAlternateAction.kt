/*
 * A second function object around onExit. It takes the same four constructor values as ExitAction
 * and forwards them unchanged.
 */
package cn.valrorio.book.pages.book.car.share.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class ExitAlternateAction(
    private val scope: CoroutineScope,
    private val billState: MutableState<ShareBill>,
    private val bookState: MutableState<ShareBookItem>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {
    /**
     * Makes the same call as ExitAction.invoke, so a change to onExit affects both actions.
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
