/*
 * DisposableEffect cleanup that only clears focus, without the Uni calls that BoardPageDisposer
 * also makes.
 */
package cn.valrorio.book.pages.book.manage.board

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager

private class BoardTextAreaFocusDisposer(private val focusManager: FocusManager) :
    DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or before it restarts.
     */
    override fun dispose() {
        //清空焦点，取消选择
        focusManager.clearFocus()
    }
}
