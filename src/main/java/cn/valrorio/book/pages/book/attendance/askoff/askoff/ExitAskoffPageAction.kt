/*
 * Wraps exitAskoffPage as a no-argument function object, passing it the preserve-tab flag and the
 * latest back callback state.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ExitAskoffPageAction(
    private val preserveTabOnDispose: MutableState<Boolean>,
    private val latestOnBack: State<() -> Unit>
) : () -> Unit {

    override fun invoke() {
        exitAskoffPage(preserveTabOnDispose, latestOnBack)
    }
}
