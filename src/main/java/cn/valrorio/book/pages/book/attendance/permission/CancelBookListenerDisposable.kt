/*
 * Compose effect result that runs the given callback when the effect is disposed.
 */
package cn.valrorio.book.pages.book.attendance.permission

import androidx.compose.runtime.DisposableEffectResult

/**
 * dispose 时取消账本监听。
 */
class CancelBookListenerDisposable(
    private val cancelBookListener: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        cancelBookListener()
    }
}
