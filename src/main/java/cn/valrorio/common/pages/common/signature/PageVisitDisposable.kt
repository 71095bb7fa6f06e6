/*
 * Acts as a Compose effect cleanup: on dispose it hides the loading indicator and, reading the id
 * state at that moment, reports leaving the page on the given scope without blocking.
 */
package cn.valrorio.common.pages.common.signature

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import cn.valrorio.common.services.systemService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 离开页面时结束埋点
 */
internal class PageVisitDisposable(
    private val scope: CoroutineScope,
    private val pageVisitIdState: State<Int>
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideLoading()
        val pageVisitId = this.pageVisitIdState.value
        // Only positive ids are reported; zero or below means no visit was recorded, so no leave
        // call is made.
        if (pageVisitId > 0) {
            scope.launch {
                systemService.leavePage(pageVisitId)
            }
        }
    }
}
