/*
 * Switches the permission tap feedback off again after a short pause, so a signalled tap shows its
 * feedback only briefly.
 */
package cn.valrorio.book.pages.book.statistics.statistics_analysis

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * 权限点击反馈重置器，重置点击反馈状态。
 * @param permissionTapFeedbackSignal 权限点击反馈信号。
 * @param permissionTapFeedback 权限点击反馈状态。
 */
internal class PermissionTapFeedbackReset(
    private val permissionTapFeedbackSignal: MutableIntState,
    private val permissionTapFeedback: MutableState<Boolean>
) {
    /**
     * 信号大于 0 时，延迟 100 毫秒后重置权限点击反馈状态。
     */
    suspend fun run() {
        // A signal of zero, for example before any tap, returns at once and leaves the flag
        // untouched.
        if (permissionTapFeedbackSignal.currentPermissionTapFeedbackSignal() <= 0) return
        delay(100)
        permissionTapFeedback.setPermissionTapFeedback(false)
    }
}
