/*
 * Used as a DisposableEffect result, it calls displayService.persistToCache when the effect is
 * disposed.
 */
package cn.valrorio.user.pages.user.setting.display

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.services.displayService

class FontscaleDisposableEffect : DisposableEffectResult {

  override fun dispose() {
      displayService.persistToCache()
  }
}
