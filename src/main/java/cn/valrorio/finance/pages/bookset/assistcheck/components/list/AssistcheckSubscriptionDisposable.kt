/*
 * Effect cleanup that removes the "assistcheck.type" and "assistcheck.modify" event subscriptions,
 * each identified by the string stored at construction.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class AssistcheckSubscriptionDisposable(
    private val typeSubscription: String,
    private val modifySubscription: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("assistcheck.type", typeSubscription)
        EventUtil.off("assistcheck.modify", modifySubscription)
    }
}
