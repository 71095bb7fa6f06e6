/*
 * Cleanup for a disposable effect that leaves composition: it first drops the return-shake
 * subscription, then saves the page snapshot from the list position and three state holders.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.foundation.lazy.LazyListState

import cn.valrorio.common.utils.EventUtil

class PersistPageSnapshotDisposable(
    private val returnShakeSubscription: String?,
    private val listState: LazyListState,
    private val routeReadyDelegate: androidx.compose.runtime.MutableState<*>,
    private val filterSceneKeyDelegate: androidx.compose.runtime.MutableState<*>,
    private val latestPageStateDelegate: androidx.compose.runtime.State<*>
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // The subscription id may be null and is passed through to EventUtil.off as is.
        EventUtil.off("minishop-returnShake", returnShakeSubscription)
        ProfitsBillsPageContent_persistPageSnapshot(listState, routeReadyDelegate, filterSceneKeyDelegate, latestPageStateDelegate)
    }
}
