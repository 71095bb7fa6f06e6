/*
 * Runs a click after two frames and always clears the in-progress flag, even if cancelled or
 * onClick throws.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

private suspend fun navActionClick(
    onClick: () -> Unit,
    clickInProgress: MutableState<Boolean>
) {
    try {
        // 等待两帧后再执行点击
        withFrameNanos { }
        withFrameNanos { }
        onClick()
    } finally {
        clickInProgress.value = false
    }
}
