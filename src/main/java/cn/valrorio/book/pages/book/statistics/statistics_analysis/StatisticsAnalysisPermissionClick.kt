/*
 * Handles a tap on the permission entry. After two frames it hides the keyboard and checks whether
 * the current permission allows opening settings. If not, it shows a toast; otherwise it navigates
 * to the permission page through navigateToChild and passes the page state along. The finally
 * block resets permissionClickInProgress on every exit, including the early return, exceptions and
 * cancellation, so another tap can start.
 */
package cn.valrorio.book.pages.book.statistics.statistics_analysis

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import cn.valrorio.common.utils.Uni

internal suspend fun statisticsAnalysisPermissionClick(
    bookPermission: MutableState<StatisticsPermissionState>,
    refreshPermissionOnResume: MutableState<Boolean>,
    navigationLifecycle: StatisticsAnalysisNavigationLifecycle,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    cacheBookId: Long,
    initialized: MutableState<Boolean>,
    leavingPage: MutableState<Boolean>,
    status: MutableState<String>,
    activeTabIndex: MutableIntState,
    permissionClickInProgress: MutableState<Boolean>
) {
    try {
        // Let two frames pass before hiding the keyboard and navigating
        withFrameNanos {}
        withFrameNanos {}
        Uni.hideKeyboard()
        if (!canOpenPermissionSetting(bookPermission)) {
            Uni.showToast("仅账本创建人和管理员可设置查看权限")
            return
        }
        // Marks the permission for reloading when the page resumes; this is set before navigation
        // leaves the page.
        refreshPermissionOnResume.value = true
        navigateToChild(
            navigationLifecycle = navigationLifecycle,
            onNavigate = onNavigate,
            cacheBookId = cacheBookId,
            initialized = initialized,
            leavingPage = leavingPage,
            status = status,
            activeTabIndex = activeTabIndex,
            bookPermission = bookPermission,
            route = "pages/book/statistics/permission/permission",
            params = emptyMap()
        )
    } finally {
        permissionClickInProgress.value = false
    }
}
