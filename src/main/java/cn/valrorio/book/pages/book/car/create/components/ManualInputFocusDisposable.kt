package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

// On dispose, reports to the latest focus callback that manual input no longer has focus.
internal class ManualInputFocusDisposable(
    private val latestOnManualInputFocusChangeDelegate: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    /**
     * Reads the delegate's value at dispose time so the newest callback gets false, not the one
     * captured when the effect started.
     */
    override fun dispose() {
        latestOnManualInputFocusChangeDelegate.value.invoke(false)
    }
}
