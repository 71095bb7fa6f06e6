/*
 * A no-op cleanup result for effects that leave nothing to undo.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.DisposableEffectResult

internal class SuccessEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
