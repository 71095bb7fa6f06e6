/*
 * On disposal, reads the current page id and, only if it is positive, leaves that page in a new
 * coroutine.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.books

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WholesalePublishBooksLeaveEffect(
    private val scope: CoroutineScope,
    private val pageId: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // The id is read synchronously, so the coroutine uses the value held at disposal time even
        // if the state changes later.
        val leavingPageId = pageId.intValue
        if (leavingPageId > 0) {
            scope.launch {
                wholesalePublishBooksLeavePageSafely(leavingPageId = leavingPageId)
            }
        }
    }
}
