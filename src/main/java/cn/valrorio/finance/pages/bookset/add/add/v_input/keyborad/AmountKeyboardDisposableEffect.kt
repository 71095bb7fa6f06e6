package cn.valrorio.finance.pages.bookset.add.add.v_input.keyborad

import androidx.compose.runtime.DisposableEffectResult

// Resets the keyboard callbacks to no-ops when the effect leaves the composition.
class AmountKeyboardDisposableEffect(private val controller: KeyboradController?) :
    DisposableEffectResult {
    /**
     * Replacing rather than nulling the callbacks keeps later show or hide calls harmless once the
     * keyboard composable is gone; a null controller makes this a no-op.
     */
    override fun dispose() {
        controller?.show = {}
        controller?.hide = {}
    }

}
