/*
 * When the effect is disposed, calls Uni.hideLoading and, only for a positive visit id, launches
 * leavePage in the given scope.
 */
package cn.valrorio.book.pages.book.car.records

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PageVisitDisposable(
    private val scope: CoroutineScope,
    private val pageVisitId: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        val visitId = pageVisitId.intValue
        if (visitId <= 0) return
        // runCatching catches and drops any exception from leavePage, so the launched coroutine
        // never fails.
        scope.launch { runCatching { getSystemService().leavePage(visitId) } }
    }
}
