/*
 * Suspends for 1.5 seconds, then sets the confirming flag back to false so a pending confirmation
 * lapses.
 */
package cn.valrorio.common.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// 1.5 秒后复位确认状态
private suspend fun resetConfirmingAfterDelay(confirming: MutableState<Boolean>) {
  delay(1500)
  confirming.value = false
}
