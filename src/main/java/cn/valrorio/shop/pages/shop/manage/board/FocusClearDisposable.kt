/*
 * Compose effect cleanup that clears the focus of the supplied FocusManager when the effect is
 * disposed.
 */
package cn.valrorio.shop.pages.shop.manage.board

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager

class FocusClearDisposable(
    private val focusManager: FocusManager,
) : DisposableEffectResult {
    override fun dispose() {
        focusManager.clearFocus()
    }
}
