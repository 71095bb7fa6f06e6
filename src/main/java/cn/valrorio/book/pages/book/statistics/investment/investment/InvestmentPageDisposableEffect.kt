/*
 * Holds the cleanup that Compose runs when the investment page's DisposableEffect is disposed. It
 * clears the four stored callback ids and unsubscribes from the "investment-reload" and
 * "investment-account" events using the subscription tokens captured at setup. If a page visit was
 * recorded, it launches a coroutine to report leaving that visit.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.EventUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InvestmentPageDisposableEffect(
    private val reloadSubscription: String,
    private val accountSubscription: String,
    private val scope: CoroutineScope,
    private val personCallbackId: MutableState<String>,
    private val payPersonCallbackId: MutableState<String>,
    private val itemsCallbackId: MutableState<String>,
    private val checkedCallbackId: MutableState<String>,
    private val latestPageVisitId: State<Int>
) : DisposableEffectResult {
    override fun dispose() {
        InvestmentPageContent_clearCallbacks(
            personCallbackId,
            payPersonCallbackId,
            itemsCallbackId,
            checkedCallbackId
        )
        EventUtil.off("investment-reload", reloadSubscription)
        EventUtil.off("investment-account", accountSubscription)
        // The visit id is read from the State at dispose time, not when this object was built, so
        // the latest visit is the one reported. Ids of zero or less skip the leave call.
        val visitId = latestPageVisitId.value
        if (visitId > 0) {
            scope.launch { investmentPageContentLeavePage(visitId) }
        }
    }
}
