/*
 * Removes the given id's subscription from the show-selected-shenpi event when the owning
 * disposable effect is disposed.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.item

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class ShowSelectedShenpiDisposable(
    private val subscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("show-selected-shenpi", subscriptionId)
    }
}
