/*
 * A disposable effect result whose dispose does nothing, for effects with no cleanup.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable120 : DisposableEffectResult {
    override fun dispose() = Unit
}
