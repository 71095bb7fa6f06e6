/*
 * Works as a disposable effect result that removes the panel's two subscriptions when disposed.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class MenusPanelSortDisposable(
    private val unsubscribeBookChange: () -> Unit,
    private val sortId: String
) : DisposableEffectResult {
    /**
     * Calls unsubscribeBookChange first, then removes the "book.menus.sort" listener registered
     * under sortId.
     */
    override fun dispose() {
        unsubscribeBookChange()
        EventUtil.off("book.menus.sort", sortId)
    }
}
