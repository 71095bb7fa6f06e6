/*
 * On dispose, registers null in place of the return-state saver, so none stays registered.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import androidx.compose.runtime.DisposableEffectResult

internal class ReturnStateSaverDisposable(
    private val onRegisterReturnStateSaver: ((() -> Any?)?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onRegisterReturnStateSaver(null)
    }
}
