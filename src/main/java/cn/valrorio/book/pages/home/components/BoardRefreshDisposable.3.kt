package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class BoardRefreshDisposable(
    private val boardRefreshId: String,
) : DisposableEffectResult {
    /**
     * Must use the same id given when subscribing, or the listener stays registered.
     */
    override fun dispose() {
        EventUtil.off("book.board.refresh", boardRefreshId)
    }
}
