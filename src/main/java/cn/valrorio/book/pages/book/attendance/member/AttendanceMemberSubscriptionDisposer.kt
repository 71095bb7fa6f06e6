/*
 * Compose effect result whose disposal passes its stored subscription id to EventUtil.off under
 * the "attendance.member" event name.
 */
package cn.valrorio.book.pages.book.attendance.member

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class AttendanceMemberSubscriptionDisposer(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("attendance.member", subscriptionId)
    }
}
