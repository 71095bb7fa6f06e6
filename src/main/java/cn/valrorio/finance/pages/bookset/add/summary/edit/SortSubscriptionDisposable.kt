/*
 * A Compose effect cleanup that calls EventUtil.off for "sort-item" with the stored subscription
 * id when the effect is disposed.
 */
package cn.valrorio.finance.pages.bookset.add.summary.edit

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class SortSubscriptionDisposable(
  private val sortSubscriptionId: String,
) : DisposableEffectResult {
  override fun dispose() {
    EventUtil.off("sort-item", sortSubscriptionId)
  }
}
