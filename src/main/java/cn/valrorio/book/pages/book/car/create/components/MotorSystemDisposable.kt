/*
 * Effect cleanup that, on dispose, calls whichever callback the State holds at that moment with
 * false.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class MotorSystemDisposable(
    private val latestOnManualInputFocusChange: State<(Boolean) -> Unit>
) : DisposableEffectResult {

    override fun dispose() {
        latestOnManualInputFocusChange.value(false)
    }
}
