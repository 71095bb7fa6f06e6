/*
 * Waits two frames before calling onToggleStatus. The finally block clears the click-in-progress
 * flag even if the toggle throws or the coroutine is cancelled.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import kotlinx.coroutines.CoroutineScope

/** 等待两帧后切换状态，结束时清除点击中标记 */
internal class StatusToggleEffect(
    private val onToggleStatus: () -> Unit,
    private val statusClickInProgressState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Each withFrameNanos call suspends until the next frame.
            withFrameNanos {}
            withFrameNanos {}
            onToggleStatus()
        } finally {
            statusClickInProgressState.setStatusClickInProgress(false)
        }
    }
}
