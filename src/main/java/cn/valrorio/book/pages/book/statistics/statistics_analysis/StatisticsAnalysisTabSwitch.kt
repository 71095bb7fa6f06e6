/*
 * Switches the analysis pager to a tab. handleTabSwitch receives the page state and the target
 * index, and the pager animates to that page only when handleTabSwitch returns true.
 */
package cn.valrorio.book.pages.book.statistics.statistics_analysis

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun statisticsAnalysisTabSwitch(
    index: Int,
    pagerState: PagerState,
    bookPermission: MutableState<StatisticsPermissionState>,
    navigationLifecycle: StatisticsAnalysisNavigationLifecycle,
    onBack: () -> Unit,
    leavingPage: MutableState<Boolean>,
    cacheBookId: Long,
    tabSwitching: MutableState<Boolean>,
    activeTabIndex: MutableIntState
) {
    if (
        handleTabSwitch(
            bookPermission = bookPermission,
            navigationLifecycle = navigationLifecycle,
            onBack = onBack,
            leavingPage = leavingPage,
            cacheBookId = cacheBookId,
            tabSwitching = tabSwitching,
            activeTabIndex = activeTabIndex,
            index = index
        )
    ) {
        // This call suspends until the scroll animation finishes or the coroutine is cancelled.
        pagerState.animateScrollToPage(index)
    }
}
