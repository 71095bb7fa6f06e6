package cn.valrorio.book.pages.book.statistics.statistics_analysis

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 标签切换收集器，处理标签切换逻辑。
 * @param pagerState 分页状态。
 * @param activeTabIndex 当前激活标签索引。
 * @param bookPermission 账本权限状态。
 * @param navigationLifecycle 导航生命周期。
 * @param onBack 返回回调。
 * @param leavingPage 离开页面标志。
 * @param cacheBookId 账本 ID。
 * @param tabSwitching 标签切换标志。
 */
internal class TabSwitchCollector(
    private val pagerState: PagerState,
    private val activeTabIndex: MutableIntState,
    private val bookPermission: MutableState<StatisticsPermissionState>,
    private val navigationLifecycle: StatisticsAnalysisNavigationLifecycle,
    private val onBack: () -> Unit,
    private val leavingPage: MutableState<Boolean>,
    private val cacheBookId: Long,
    private val tabSwitching: MutableState<Boolean>
) : FlowCollector<Pair<Boolean, Int>> {
    /**
     * 收集标签切换事件，触发切换逻辑或页面动画。
     */
    override suspend fun emit(value: Pair<Boolean, Int>) {
        // Selecting the tab that is already active is a no-op, so repeated emissions of the same
        // index never re-run the switch logic or trigger an animation.
        if (value.second == activeTabIndex.currentActiveTab()) return
        val handled = handleTabSwitch(bookPermission, navigationLifecycle, onBack, leavingPage, cacheBookId, tabSwitching, activeTabIndex, value.second)
        // When the switch is refused, the pager is animated back to the still-active tab so the
        // visible page matches activeTabIndex again.
        if (!handled) pagerState.animateScrollToPage(activeTabIndex.currentActiveTab())
    }
}
