/*
 * Suspends for one second and then calls onBack; if the coroutine is cancelled during the wait,
 * onBack is not called.
 */
package cn.valrorio.payment.services

import kotlinx.coroutines.delay

/**
 * 延迟一秒后执行返回。
 */
internal suspend fun handleVipPurchaseSuccessDelay(
    onBack: () -> Unit
) {
    delay(1000L)
    onBack()
}
