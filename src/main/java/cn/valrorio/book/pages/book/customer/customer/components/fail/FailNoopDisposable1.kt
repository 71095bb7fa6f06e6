/*
 * Disposes nothing, for effects that register no listener needing cleanup.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.runtime.DisposableEffectResult

internal class FailNoopDisposable1 : DisposableEffectResult {
    override fun dispose() { }
}
