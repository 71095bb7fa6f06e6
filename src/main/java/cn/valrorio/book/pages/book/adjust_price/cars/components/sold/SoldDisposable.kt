/*
 * Unsubscribes three event listeners when the effect leaves composition, each by its own event
 * name and id. These ids must match the ones used when subscribing.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.sold

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

public class SoldDisposable(
    private val reloadId: String,
    private val refreshId: String,
    private val billRefreshId: String,
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("book.sold.reload", reloadId)
    EventUtil.off("book.sold.refresh", refreshId)
    EventUtil.off("book.sold.bill.refresh", billRefreshId)
  }
}
