/*
 * A DisposableEffectResult whose dispose does nothing, for effects needing no cleanup.
 */
package cn.valrorio.book.pages.book.customer.customer

import androidx.compose.runtime.DisposableEffectResult

class CustomerNoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
