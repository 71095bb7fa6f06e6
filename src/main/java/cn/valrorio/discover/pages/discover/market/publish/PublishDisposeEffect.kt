/*
 * Cancels the page's three event subscriptions when the Compose effect is disposed, passing each
 * stored subscription ID to off under its matching event name.
 */
package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class PublishDisposeEffect(
  val brandSub: String,
  val colorSub: String,
  val plateSub: String
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("publish.brand", brandSub)
    EventUtil.off("publish.outsideColor", colorSub)
    EventUtil.off("publish.licensePlate", plateSub)
  }
}
