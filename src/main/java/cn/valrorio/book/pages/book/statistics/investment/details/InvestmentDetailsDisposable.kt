/*
 * Cleanup returned to a Compose DisposableEffect. When disposed, it unsubscribes the two event
 * listeners by their saved subscription ids and removes the account-update callback. If a page
 * visit was recorded, it reports leaving that visit in a coroutine on the supplied scope.
 */
package cn.valrorio.book.pages.book.statistics.investment.details

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.EventUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class InvestmentDetailsDisposable(
    private val allSubscription: String,
    private val reloadSubscription: String,
    private val scope: CoroutineScope,
    private val accountUpdateSubscriptionState: MutableState<String>,
    private val latestPageVisitIdState: State<Int>
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("details-account-all", allSubscription)
        EventUtil.off("investment-reload", reloadSubscription)
        unregisterAccountUpdateCallback(accountUpdateSubscriptionState)
        val visitId = latestPageVisitIdState.value
        // A visit id of zero or below means no visit to close.
        if (visitId > 0) {
            scope.launch { LeaveInvestmentPage(visitId)() }
        }
    }
}
