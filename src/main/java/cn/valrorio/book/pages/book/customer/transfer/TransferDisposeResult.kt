/*
 * Hides the shared loading indicator through Uni whenever the owning Compose effect is disposed.
 */
package cn.valrorio.book.pages.book.customer.transfer

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

private class TransferDisposeResult : DisposableEffectResult {
  override fun dispose() {
    Uni.hideLoading()
  }
}
