/*
 * Undoes the account panel's setup when its effect leaves composition: it drops both event
 * subscriptions by their ids and, if a page visit was recorded, reports leaving that page.
 */
package cn.valrorio.book.pages.book.statistics.account

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AccountPanelDisposer(
    private val reloadSubscription: String,
    private val showSubscription: String,
    private val scope: CoroutineScope,
    private val latestPageVisitId: State<Int>,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("account-reload", reloadSubscription)
        EventUtil.off("statistics-account-show", showSubscription)
        // Read at dispose time, so the latest visit id is used; a value of 0 or below skips the
        // leave call.
        val visitId = latestPageVisitId.value
        if (visitId > 0) {
            // dispose cannot suspend, so the leave call is launched on the given scope.
            scope.launch { leaveVisitPage(visitId) }
        }
    }
}
