/*
 * Runs when the composable effect is disposed: it reports leaving the recorded page visit, if
 * there is one, from a coroutine on the given scope, then hides loading in every case.
 */
package cn.valrorio.discover.pages.discover.vin_filter

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VinFilterScreenDisposable(
    private val scope: CoroutineScope,
    private val pageVisitIdDelegate: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // The id is read at dispose time, so a value set after composition is still used.
        val currentPageVisitId = pageVisitIdDelegate.intValue
        // A visit id of 0 means no page visit was recorded
        if (currentPageVisitId != 0) {
            // This is launched and not awaited, so dispose returns without waiting for it.
            scope.launch {
                getSystemService().leavePage(currentPageVisitId)
            }
        }
        Uni.hideLoading()
    }
}
