/*
 * Waits 200 ms, then runs whichever loader the State holds at that moment, so a replaced lambda is
 * used.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.balance

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun runBalanceSubscription(
  latestLoadSubjects: State<suspend () -> Unit>
) {
  delay(200)
  latestLoadSubjects.value()
}
