/*
 * A DisposableEffectResult whose dispose does nothing, for effects that have no cleanup.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposableEffectResult : DisposableEffectResult {
  override fun dispose() {
    // no-op
  }
}
