/*
 * Compose disposal handle that unsubscribes the given subscription from the item callback event
 * when the effect leaves composition.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class ItemCallbackDisposable(
  private val itemCallbackId: String,
  private val subscriptionId: String
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off(itemCallbackId, subscriptionId)
  }
}
