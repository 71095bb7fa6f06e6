package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

// Runs onClick after two frames, then always clears the in-progress flag.
internal suspend fun contractClick(onClick: () -> Unit, clickInProgress: MutableState<Boolean>) = try {
    // Each withFrameNanos suspends until the next frame, so onClick runs only after two frames
    // have been drawn.
    withFrameNanos { }
    withFrameNanos { }
    onClick()
} finally {
    // Runs even when onClick throws or the coroutine is cancelled, so the flag never stays set.
    clickInProgress.value = false
}
