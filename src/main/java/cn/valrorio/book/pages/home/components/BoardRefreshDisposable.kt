/*
 * Gives Compose a cleanup result that, when the effect leaves composition or its keys change,
 * calls EventUtil.off for "book.board.refresh" with the id it was built with.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class BoardRefreshDisposable(
    private val boardRefreshId: String
) : DisposableEffectResult {
    /**
     * The id must match the one used when the listener was registered.
     */
    override fun dispose() {
        EventUtil.off("book.board.refresh", boardRefreshId)
    }
}

private class BoardRefreshDisposable(
    private val boardRefreshId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("book.board.refresh", boardRefreshId)
    }
}

internal class BoardRefreshDisposable(
    private val boardRefreshId: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("book.board.refresh", boardRefreshId)
    }
}
