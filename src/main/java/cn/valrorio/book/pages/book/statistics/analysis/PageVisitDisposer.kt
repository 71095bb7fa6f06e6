/*
 * Compose dispose callback that ends a page visit: it logs, stops listening for the show event,
 * then clears and flushes the visit id.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState

import cn.valrorio.common.utils.EventUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Logs the dispose, unsubscribes from the show event and ends the current page visit. */
internal class PageVisitDisposer(
    private val showSubscription: String,
    private val scope: CoroutineScope,
    private val pageVisitId: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        CashbookStatisticsAnalysisPanelTrace("page.dispose pageVisitId=${readPageVisitId(pageVisitId)}")
        EventUtil.off("statistics-analysis-show", showSubscription)
        val id = readPageVisitId(pageVisitId)
        // Clearing before the launch makes a repeated dispose read 0 and skip the flush.
        writePageVisitId(pageVisitId, 0)
        // An id of 0 or below means no visit is open. The flush is launched in scope, so dispose
        // does not wait for it.
        if (id > 0) scope.launch { flushPageVisit(id) }
    }
}
