package cn.valrorio.book.pages.book.statistics.statistics_analysis

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

/**
 * 账本刷新观察器，处理账本刷新逻辑。
 * @param cacheBookId 账本 ID。
 * @param pagerState 分页状态。
 * @param logger 日志记录器。
 * @param guardRefreshing 刷新守卫。
 * @param bookPermission 账本权限状态。
 * @param activeTabIndex 当前激活标签索引。
 * @param navigationLifecycle 导航生命周期。
 * @param onBack 返回回调。
 * @param leavingPage 离开页面标志。
 * @param initialized 初始化标志。
 * @param contentReady 内容准备标志。
 * @param skeletonVisible 骨架可见性标志。
 */
internal class BookRefreshObserver(
    private val cacheBookId: Long,
    private val pagerState: PagerState,
    private val logger: Logger,
    private val guardRefreshing: MutableState<Boolean>,
    private val bookPermission: MutableState<StatisticsPermissionState>,
    private val activeTabIndex: MutableIntState,
    private val navigationLifecycle: StatisticsAnalysisNavigationLifecycle,
    private val onBack: () -> Unit,
    private val leavingPage: MutableState<Boolean>,
    private val initialized: MutableState<Boolean>,
    private val contentReady: MutableState<Boolean>,
    private val skeletonVisible: MutableState<Boolean>
) {
    /**
     * 执行账本刷新和权限校验。
     */
    suspend fun run() {
        // All observer state is passed straight through, and the final false argument is fixed, so
        // this observer always runs the refresh-and-guard path with that flag off.
        cacheBookId.refreshBookAndGuard(pagerState, logger, guardRefreshing, bookPermission, activeTabIndex, navigationLifecycle, onBack, leavingPage, initialized, contentReady, skeletonVisible, false)
    }
}
