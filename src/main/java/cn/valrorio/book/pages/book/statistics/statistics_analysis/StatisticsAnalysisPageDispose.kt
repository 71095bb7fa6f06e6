/*
 * Tears down the page effect: it detaches the lifecycle observer, hides the loading indicator, and
 * may clear the book's tab cache.
 */
package cn.valrorio.book.pages.book.statistics.statistics_analysis

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cn.valrorio.common.utils.Uni

internal class StatisticsAnalysisPageDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val navigationLifecycle: StatisticsAnalysisNavigationLifecycle,
    private val cacheBookId: Long
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        Uni.hideLoading()
        // The cache is cleared only when both flags are false, so setting either flag keeps the
        // cache for cacheBookId.
        if (!navigationLifecycle.childNavigation && !navigationLifecycle.explicitExit) clearPageTabCache(cacheBookId)
    }
}
