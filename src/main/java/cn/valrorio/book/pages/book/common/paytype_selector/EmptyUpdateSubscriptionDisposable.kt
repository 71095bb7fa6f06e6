/*
 * A disposable result for an update subscription whose dispose does nothing.
 */
package cn.valrorio.book.pages.book.common.paytype_selector

import androidx.compose.runtime.DisposableEffectResult

class EmptyUpdateSubscriptionDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
