/*
 * Disposable effect result that unsubscribes both event listeners by their subscription ids when
 * the effect leaves composition or its keys change.
 */
package cn.valrorio.book.pages.book.statistics.investment.record

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class InvestmentRecordPageDispose(
    private val updateSubscriptionId: String,
    private val reloadSubscriptionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("details-record.update", updateSubscriptionId)
        EventUtil.off("investment-reload", reloadSubscriptionId)
    }
}
