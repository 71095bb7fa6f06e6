/*
 * Resets the shared lastAskoffTabIndex to 0 when the page's effect is disposed, unless
 * preserveTabOnDispose holds true.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class AskoffPageDisposeEffect(private val preserveTabOnDispose: MutableState<Boolean>) : DisposableEffectResult {

    override fun dispose() {
        if (!preserveTabOnDispose.value) {
            lastAskoffTabIndex = 0
        }
    }
}
