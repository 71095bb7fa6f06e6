package cn.valrorio.book.pages.book.statistics.statistics

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

// Drops the tip subscription and hides the loading indicator when the panel leaves composition.
class StatisticsTipDisposable(
    private val subscriptionId: String,
) : DisposableEffectResult {
    /**
     * Unsubscribes only this panel's listener by its id, and also hides any loading indicator
     * still showing.
     */
    override fun dispose() {
        EventUtil.off("statistics-showTip", subscriptionId)
        Uni.hideLoading()
    }
}
