/*
 * Disposable effect result that resets the shared records tab index to zero on dispose.
 */
package cn.valrorio.book.pages.book.attendance.askoff.records

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * 记录页退出时的恢复逻辑：默认回到第一个 Tab。
 */
private class AskoffRecordsTabDisposable(
    private val preserveTabOnDisposeDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is read when dispose runs, so changes made after creation still count.
        if (!preserveTabOnDisposeDelegate.value) {
            lastAskoffRecordsTabIndex = 0
        }
    }
}
