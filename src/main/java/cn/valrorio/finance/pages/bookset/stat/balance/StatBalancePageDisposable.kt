/*
 * Cleanup for a DisposableEffect: on dispose it removes the balance subject event subscription
 * identified by subjectSubscriptionId.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class StatBalancePageDisposable(
    private val subjectSubscriptionId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("bookset.stat.balance.subject", subjectSubscriptionId)
    }
}
