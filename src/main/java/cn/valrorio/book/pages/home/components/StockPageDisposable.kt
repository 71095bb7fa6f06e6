/*
 * Tears down the stock page when its Compose effect is disposed. It detaches the lifecycle
 * observer, cancels pending retry jobs, invalidates in-flight loads and unregisters every event
 * listener by its id.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.EventUtil

internal class StockPageDisposable(
    private val hostLifecycleOwner: LifecycleOwner?,
    private val lifecycleObserver: LifecycleEventObserver,
    private val state: StockPageState,
    private val resetId: String,
    private val reloadId: String,
    private val refreshId: String,
    private val addId: String,
    private val updateId: String,
    private val deleteId: String,
    private val billRefreshId: String,
    private val routeTransitionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        hostLifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        state.firstLoadRetryJob?.cancel()
        state.firstLoadRetryJob = null
        state.statisticsRetryJob?.cancel()
        state.statisticsRetryJob = null
        // Captured before the flags below are cleared, since afterwards both would read false.
        val hasInFlightLoad = state.loading || state.refreshing
        val shouldKeepRecordedBook = state.firstPageLoadedSuccessfully && state.smoothList.firstPageReady
        // Bumping the generation makes earlier loads and retries see a mismatch and discard their
        // work, as retryFirstPageLoad does.
        state.loadGeneration += 1
        state.refreshing = false
        state.loading = false
        state.pendingReloadTag = null
        // A load cut off before a successful and ready first page clears the recorded book id. A
        // first page that finished loading keeps it.
        if (hasInFlightLoad && !shouldKeepRecordedBook) {
            state.loadedBookId = 0L
        }
        EventUtil.off("book.stock.reset", resetId)
        EventUtil.off("book.stock.reload", reloadId)
        EventUtil.off("book.stock.refresh", refreshId)
        EventUtil.off("book.stock.bill.add", addId)
        EventUtil.off("book.stock.bill.upt", updateId)
        EventUtil.off("book.stock.bill.del", deleteId)
        EventUtil.off("book.stock.bill.refresh", billRefreshId)
        EventUtil.off("main.routeTransition.finished", routeTransitionId)
    }
}
