/*
 * A disposal result that hides the keyboard and then the loading indicator when its effect is
 * disposed.
 */
package cn.valrorio.discover.pages.discover.books.bills

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.Uni

class BooksBillsDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        Uni.hideKeyboard()
        Uni.hideLoading()
    }
}
