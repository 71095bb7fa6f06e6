package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

/**
 * Removes only this screen's board refresh listener, found by its id.
 */
private class BoardRefreshDisposable(
    private val boardRefreshId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("book.board.refresh", boardRefreshId)
    }
}
