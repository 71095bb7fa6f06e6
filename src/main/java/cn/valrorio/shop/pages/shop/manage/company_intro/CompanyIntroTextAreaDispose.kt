/*
 * Cleanup returned from a DisposableEffect. When the effect leaves composition or restarts,
 * dispose drops focus from whatever element holds it.
 */
package cn.valrorio.shop.pages.shop.manage.company_intro

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager

private class CompanyIntroTextAreaDispose(
    private val focusManager: FocusManager,
) : DisposableEffectResult {
    override fun dispose() {
        focusManager.clearFocus()
    }
}
