/*
 * Waits two frames so tap feedback is drawn, then previews the page. The finally block clears both
 * flags even if the preview throws or the coroutine is cancelled.
 */
package cn.valrorio.shop.pages.shop.prize.prize

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import kotlinx.coroutines.delay

private class PrizePreviewAnimation(
    private val state: PrizePageState,
    private val previewTapFeedback: MutableState<Boolean>,
    private val previewClickInProgress: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // Wait two frames so the tap feedback is drawn before previewing
            withFrameNanos { }
            withFrameNanos { }
            state.preview()
            // Keeps both flags set for 80 ms after the preview call.
            delay(80)
        } finally {
            previewTapFeedback.value = false
            previewClickInProgress.value = false
        }
    }
}
