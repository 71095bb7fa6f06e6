/*
 * When its DisposableEffect leaves composition or restarts on a key change, this passes both the
 * update event name and subscription id states to clearUpdateEvent.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SubsidiaryUpdateEventDisposable(
  private val updateEventName: MutableState<String?>,
  private val updateSubscriptionId: MutableState<String?>,
) : DisposableEffectResult {
  override fun dispose() {
    clearUpdateEvent(
      updateEventName = updateEventName,
      updateSubscriptionId = updateSubscriptionId,
    )
  }
}
