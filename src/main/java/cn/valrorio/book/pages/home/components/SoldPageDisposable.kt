/*
 * Cleans up the sold page when its disposable effect leaves composition. dispose advances
 * loadGeneration, clears the loading, refreshing and pending-reload state, and removes each of the
 * eight event listeners using the ids given at construction. It checks whether a load was running
 * and whether a first page was committed before clearing any flags, because the loadedBookId reset
 * depends on those earlier values.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class SoldPageDisposable(
    private val state: SoldPageState,
    private val soldResetId: String,
    private val soldReloadId: String,
    private val soldRefreshId: String,
    private val soldBillAddId: String,
    private val soldBillUptId: String,
    private val soldBillDelId: String,
    private val soldBillRefreshId: String,
    private val routeTransitionFinishedId: String
) : DisposableEffectResult {
    override fun dispose() {
        // Captured first, because loading and refreshing are set to false a few lines below.
        val hasActiveLoad = state.loading || state.refreshing
        val hasCommittedPage = state.firstPageLoadedSuccessfully && state.smoothList.firstPageReady
        state.loadGeneration++
        state.refreshing = false
        state.loading = false
        state.pendingReloadTag = null
        // A load cut off before its first page arrived must be redone next time
        if (hasActiveLoad && !hasCommittedPage) {
            state.loadedBookId = 0L
        }
        EventUtil.off("book.sold.reset", soldResetId)
        EventUtil.off("book.sold.reload", soldReloadId)
        EventUtil.off("book.sold.refresh", soldRefreshId)
        EventUtil.off("book.sold.bill.add", soldBillAddId)
        EventUtil.off("book.sold.bill.upt", soldBillUptId)
        EventUtil.off("book.sold.bill.del", soldBillDelId)
        EventUtil.off("book.sold.bill.refresh", soldBillRefreshId)
        EventUtil.off("main.routeTransition.finished", routeTransitionFinishedId)
    }
}
