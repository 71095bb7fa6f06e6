/*
 * Serves as the cleanup result of a Compose DisposableEffect: when the effect leaves composition,
 * dispose unregisters two event listeners by the subscription ids passed to the constructor.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.com_statistics

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

/**
 * 结束订阅回调
 */
class ComStatisticsSubscriptionDisposable(
    private val refreshSubscription: String,
    private val showSubscription: String
) : DisposableEffectResult {
    /**
     * 取消订阅回调
     */
    override fun dispose() {
        // Each event name is paired with its own stored id, so the constructor arguments must be
        // given in refresh-then-show order.
        EventUtil.off(
            "attendance-refresh-com",
            refreshSubscription
        )
        EventUtil.off(
            "attendance-com-show",
            showSubscription
        )
    }
}
