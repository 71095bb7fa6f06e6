/*
 * Ties an event subscription to a Compose effect: dispose calls EventUtil.off for
 * "show-selected-shenpi" with the stored subscription id.
 */
package cn.valrorio.book.pages.book.shenpi.select.item

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class SelectItemDisposable(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("show-selected-shenpi", subscriptionId)
    }
}
