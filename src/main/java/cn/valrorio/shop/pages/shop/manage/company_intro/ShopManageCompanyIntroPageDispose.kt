/*
 * Cleanup for a DisposableEffect. When the effect leaves composition or restarts, it first clears
 * focus and then calls Uni.hideLoading.
 */
package cn.valrorio.shop.pages.shop.manage.company_intro

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.utils.Uni

private class ShopManageCompanyIntroPageDispose(
    private val focusManager: FocusManager,
) : DisposableEffectResult {
    override fun dispose() {
        focusManager.clearFocus()
        Uni.hideLoading()
    }
}
