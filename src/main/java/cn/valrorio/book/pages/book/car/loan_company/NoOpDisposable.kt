/*
 * Disposable effect result whose dispose does nothing, for effects that need no cleanup.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.DisposableEffectResult

/**
 * 释放时无需清理
 */
class NoOpDisposable : DisposableEffectResult {
  override fun dispose() {
  }
}
