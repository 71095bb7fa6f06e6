/*
 * Unregisters the stock reload, refresh and bill-refresh event listeners when the owning
 * disposable effect leaves composition. Each event name is passed with the listener id stored for
 * it.
 */
package cn.valrorio.book.pages.book.adjust_price.cars.components.stock

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class StockEventListenersDisposable(
  private val reloadId: String,
  private val refreshId: String,
  private val billRefreshId: String,
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("book.stock.reload", reloadId)
    EventUtil.off("book.stock.refresh", refreshId)
    EventUtil.off("book.stock.bill.refresh", billRefreshId)
  }
}
