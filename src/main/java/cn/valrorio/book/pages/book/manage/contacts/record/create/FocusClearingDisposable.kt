/*
 * Cleanup result for a DisposableEffect that, on disposal, hides loading and the keyboard, then
 * clears focus.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager

import cn.valrorio.common.utils.Uni

/**
 * 页面销毁时由 DisposableEffect 触发，统一隐藏加载、收起键盘、释放焦点。
 */
internal class FocusClearingDisposable(
    private val focusManager: FocusManager,
) : DisposableEffectResult {

    override fun dispose() {
        Uni.hideLoading()
        Uni.hideKeyboard()
        // Focus is cleared only after both Uni calls have returned.
        focusManager.clearFocus()
    }
}
