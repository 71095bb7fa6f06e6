/*
 * A Compose disposable result whose dispose does nothing, for effects with no cleanup.
 */
package cn.valrorio.book.pages.book.common.paytype_selector

import androidx.compose.runtime.DisposableEffectResult

class EmptyLifecycleDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
