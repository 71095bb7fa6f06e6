/*
 * Reads the visit id only when disposed, so the latest value is used; ids of zero or below skip
 * the report.
 */
package cn.valrorio.book.pages.book.statistics.profits.analysis

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch

/**
 * 页面销毁时隐藏加载框，并上报离开最近一次访问的页面。
 */
class LatestVisitDisposable(
    private val latestPageVisitId: State<Int>
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        val visitId = latestPageVisitId.value
        if (visitId > 0) {
            // dispose cannot suspend, so the report is launched as a coroutine.
            chartLifecycleScope.launch { leavePageQuietly(visitId) }
        }
    }
}
