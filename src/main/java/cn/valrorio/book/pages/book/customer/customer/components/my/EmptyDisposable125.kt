/*
 * A no-op DisposableEffectResult for an effect that has nothing to undo.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable125 : DisposableEffectResult {
    override fun dispose() = Unit
}
