package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

/**
 * Unsubscribes the board refresh listener when the effect leaves composition.
 */
class BoardRefreshDisposable(
    private val boardRefreshId: String
) : DisposableEffectResult {
    /**
     * The id must match the one returned when subscribing.
     */
    override fun dispose() {
        EventUtil.off("book.board.refresh", boardRefreshId)
    }
}
