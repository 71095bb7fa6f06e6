/*
 * Cleanup for a disposable effect: on dispose, EventUtil.off removes the "update-item" listener
 * registered under the given subscription identifier.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.edit

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class UpdateItemUnsubscriber(
  private val updateSubscription: String,
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("update-item", updateSubscription)
  }
}
