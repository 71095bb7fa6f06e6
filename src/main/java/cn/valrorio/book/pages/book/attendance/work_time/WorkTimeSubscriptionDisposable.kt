/*
 * Returned from a Compose DisposableEffect, it removes both stored subscriptions from the
 * worktime.week and worktime.specialDate events with EventUtil.off on disposal.
 */
package cn.valrorio.book.pages.book.attendance.work_time

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

class WorkTimeSubscriptionDisposable(
    private val weekSubscription: String,
    private val specialDateSubscription: String,
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("worktime.week", weekSubscription)
        EventUtil.off("worktime.specialDate", specialDateSubscription)
    }
}
