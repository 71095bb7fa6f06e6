/*
 * A disposable-effect result that, when disposed, clears focus through the given FocusManager and
 * then calls Uni.hideLoading.
 */
package cn.valrorio.shop.pages.shop.share.modify.introduce

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.utils.Uni

private class FocusClearOnDispose(private val focusManager: FocusManager) : DisposableEffectResult {
    override fun dispose() {
        focusManager.clearFocus()
        Uni.hideLoading()
    }
}
