/*
 * Runs a click action after two frames have passed, then clears the in-progress flag.
 */
package cn.valrorio.book.pages.book.assess.assess

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

suspend fun assessFilterButtonClick(onClick: () -> Unit, clickInProgress: MutableState<Boolean>) {
    try {
        // Wait two frames before running the click action
        withFrameNanos { }
        withFrameNanos { }
        onClick()
    } finally {
        // Inside finally, so the flag resets even when onClick throws or the coroutine is
        // cancelled.
        clickInProgress.value = false
    }
}
