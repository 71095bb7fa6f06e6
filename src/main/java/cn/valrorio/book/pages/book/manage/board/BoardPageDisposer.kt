/*
 * Compose DisposableEffect cleanup that calls Uni's loading and keyboard hide methods, then clears
 * focus.
 */
package cn.valrorio.book.pages.book.manage.board

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.utils.Uni

private class BoardPageDisposer(private val focusManager: FocusManager) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or before it restarts after a key
     * change.
     */
    override fun dispose() {
        Uni.hideLoading()
        Uni.hideKeyboard()
        //清空焦点，取消选择
        focusManager.clearFocus()
    }
}
