/*
 * Compose effect cleanup that runs the supplied offBookChange callback first, then hides the Uni
 * loading indicator.
 */
package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

private class BookChangeDisposer(
  private val offBookChange: () -> Unit
) : DisposableEffectResult {
  override fun dispose() {
    offBookChange()
    Uni.hideLoading()
  }
}
