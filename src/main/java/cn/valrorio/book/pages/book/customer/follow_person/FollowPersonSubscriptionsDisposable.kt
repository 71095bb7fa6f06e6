/*
 * Unsubscribes two event subscriptions when its effect is disposed, calling EventUtil.off for the
 * lost-summary pair and then the sold-bind pair, each by callback id and subscription.
 */
package cn.valrorio.book.pages.book.customer.follow_person

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

private class FollowPersonSubscriptionsDisposable(
  private val lostSummaryCallbackId: String,
  private val lostSubscription: String,
  private val soldBindCallbackId: String,
  private val soldSubscription: String,
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off(lostSummaryCallbackId, lostSubscription)
    EventUtil.off(soldBindCallbackId, soldSubscription)
  }
}
