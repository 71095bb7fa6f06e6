/*
 * Defers the statistics action and clears the in-progress flag in finally, even if the action
 * throws or the coroutine is cancelled while waiting.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun scoreTopBarStatisticsClick(
    onStatistics: () -> Unit,
    statisticsClickInProgressDelegate: MutableState<Boolean>
) {
    try {
        // Let two frames pass before running the action.
        withFrameNanos { }
        withFrameNanos { }
        onStatistics()
    } finally {
        statisticsClickInProgressDelegate.value = false
    }
}
