/*
 * Undoes the cost editor's effects on dispose: closes the amount keyboard, drops both pick
 * subscriptions, and removes callback listeners unless their draft is pending.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.cost

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.utils.EventUtil

internal class AutobookCostDisposer(
  private val amountKeyboardController: KeyboardController,
  private val itemSubscriptionId: String,
  private val payTypeSubscriptionId: String,
  private val draftKey: String,
  private val callbackKeys: MutableSet<String>
) : DisposableEffectResult {
  override fun dispose() {
    amountKeyboardController.close()
    EventUtil.off("autobook_cost_item_pick", itemSubscriptionId)
    EventUtil.off("autobook_cost_pay_type_pick", payTypeSubscriptionId)
    // Callbacks are kept while a draft with the same key is still pending
    if (autobookCostDraft?.key != draftKey) {
      callbackKeys.forEach { key ->
        EventUtil.off(key)
      }
      callbackKeys.clear()
    }
  }
}
