/*
 * Cleanup result for a disposable effect. When the effect leaves composition, it undoes the reload
 * wiring and the loading indicator.
 */
package cn.valrorio.book.pages.book.manage.autobook.autobook

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Job

internal class AutobookReloadDisposable(
    private val subscriptionId: String,
    private val reloadJobState: MutableState<Job?>
) : DisposableEffectResult {
    /**
     * A null job means there is nothing to cancel. The handler registered under subscriptionId is
     * then removed from "autobook.reload", so later reload events no longer reach it.
     */
    override fun dispose() {
        reloadJobState.value?.cancel()
        EventUtil.off("autobook.reload", subscriptionId)
        Uni.hideLoading()
    }
}
