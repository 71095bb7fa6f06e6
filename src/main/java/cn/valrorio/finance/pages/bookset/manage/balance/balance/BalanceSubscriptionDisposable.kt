/*
 * Removes the given subscription from the balance.compute event when Compose disposes the effect
 * that returned this object.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class BalanceSubscriptionDisposable(
  private val subscription: String
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("balance.compute", subscription)
  }
}
