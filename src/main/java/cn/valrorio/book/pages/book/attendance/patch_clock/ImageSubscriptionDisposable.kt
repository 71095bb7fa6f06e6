/*
 * Ties the patch clock page's teardown to a Compose disposable effect.
 */
package cn.valrorio.book.pages.book.attendance.patch_clock

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.utils.EventUtil

/**
 * 释放 patchclock-img 的订阅，取消账本监听，并销毁地图控制器。
 */
class ImageSubscriptionDisposable(
  private val imageSubscription: String, private val cancelBookListener: () -> Unit, private val mapController: TiandiMapController
) : DisposableEffectResult {
  /**
   * The three steps run in order, so an exception in one skips the ones after it.
   */
  override fun dispose() {
    EventUtil.off("patchclock-img", imageSubscription)
    cancelBookListener()
    mapController.dispose()
  }
}
