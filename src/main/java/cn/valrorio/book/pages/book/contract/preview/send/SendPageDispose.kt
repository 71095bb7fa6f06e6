/*
 * DisposableEffect result that calls Uni.hideLoading when the effect is disposed.
 */
package cn.valrorio.book.pages.book.contract.preview.send

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.Uni

class SendPageDispose : DisposableEffectResult {
  override fun dispose() {
    Uni.hideLoading()
  }
}
