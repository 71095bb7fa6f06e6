/*
 * Cleanup for a Compose DisposableEffect that unregisters two event handlers by subscription id:
 * one on attendance-refresh-setting and one on refresh-location.
 */
package cn.valrorio.book.pages.book.attendance.group

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class SubscriptionsDisposable(
    private val settingSubscription: String,
    private val locationSubscription: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("attendance-refresh-setting", settingSubscription)
        EventUtil.off("refresh-location", locationSubscription)
    }
}
