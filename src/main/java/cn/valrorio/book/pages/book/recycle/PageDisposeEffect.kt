/*
 * Runs when the recycle page's effect is disposed: starts leavePage on the given scope with the
 * visit id, then hides the loading indicator.
 */
package cn.valrorio.book.pages.book.recycle

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PageDisposeEffect(
    private val scope: CoroutineScope,
    private val pageVisitId: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        // leavePage runs in a newly launched coroutine, so hideLoading does not wait for it.
        scope.launch { leavePage(pageVisitId) }
        Uni.hideLoading()
    }
}
