/*
 * Releases a sale screen's effect on dispose: it closes the amount keyboard and removes the item
 * and pay-type pick subscriptions by their ids. It removes the stored callback keys only when the
 * active sale draft no longer matches this draft key.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.utils.EventUtil

private class SaleDisposableEffect(
  private val amountKeyboardController: KeyboardController,
  private val itemSubscriptionId: String,
  private val payTypeSubscriptionId: String,
  private val draftKey: String,
  private val callbackKeys: MutableSet<String>,
) : DisposableEffectResult {
  override fun dispose() {
    amountKeyboardController.close()
    EventUtil.off("autobook_sale_item_pick", itemSubscriptionId)
    EventUtil.off("autobook_sale_pay_type_pick", payTypeSubscriptionId)
    // Keep the callbacks registered while the same draft is still active
    val activeKey = autobookSaleDraft?.key
    // With no active draft, activeKey is null and never equals draftKey, so the callbacks are
    // removed.
    if (activeKey != draftKey) {
      callbackKeys.forEach(EventUtil::off)
      // Clearing the caller's set stops a later dispose from removing these keys again.
      callbackKeys.clear()
    }
  }
}
