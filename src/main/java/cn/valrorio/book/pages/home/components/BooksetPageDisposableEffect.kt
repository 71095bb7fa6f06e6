package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * Runs the given action when the effect is disposed.
 */
class BooksetPageDisposableEffect(
    private val disposeAction: () -> Unit
) : DisposableEffectResult {
    /**
     * Each dispose call runs the action once, and its exceptions reach the caller.
     */
    override fun dispose() {
        disposeAction.invoke()
    }
}
