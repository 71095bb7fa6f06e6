/*
 * Cleans up when the Compose effect is disposed: it hides the loading indicator, then launches a
 * coroutine in the given scope that tells the page state to leave.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.statistics

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 页面销毁时隐藏 loading 并通知状态离开页面。
 */
internal class LeavePageDisposable(
    private val scope: CoroutineScope,
    private val state: StatisticsPageState,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs synchronously, before the launched leavePage call starts.
        Uni.hideLoading()
        scope.launch {
            state.leavePage()
        }
    }
}
