package cn.valrorio.book.pages.book.statistics.statistics

import androidx.compose.runtime.DisposableEffectResult

// Clears the cached tab only when the page is left without opening a child page or exiting explicitly.
internal class StatisticsPageExitDisposable(
    private val navigationLifecycle: StatisticsStandaloneNavigationLifecycle,
) : DisposableEffectResult {
    /**
     * Both flags must be false to reset, so leaving to a child page or through an explicit exit
     * keeps the cached tab for the next visit.
     */
    override fun dispose() {
        if (!navigationLifecycle.childNavigation && !navigationLifecycle.explicitExit) {
            resetStatisticsTabCache()
        }
    }
}
