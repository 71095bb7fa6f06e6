/*
 * Removes the stored subscription from the attendance-refresh-my event when its Compose
 * DisposableEffect is disposed.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.my_statistics

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

internal class RefreshSubscriptionDisposable(
    private val refreshSubscription: String
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect's keys change or it leaves composition.
     */
    override fun dispose() {
        EventUtil.off(
            "attendance-refresh-my",
            refreshSubscription
        )
    }
}
