/*
 * Suspends for one second, then runs openRecords with the navigation callback.
 */
package cn.valrorio.discover.pages.discover.qimoyi.qimoyi

import kotlinx.coroutines.delay

internal suspend fun registerPaymentCallback(onNavigate: (String, Map<String, Any>) -> Unit) {
  delay(1_000L)
  openRecords(onNavigate)
}
