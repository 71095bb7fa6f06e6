/*
 * Undoes event wiring when the owning DisposableEffect is disposed: it removes the
 * main.routeTransition.finished listener through EventUtil.off and resets the press and transition
 * state.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil

internal class NotepadEventDisposable(
    private val routeTransitionSubscription: String,
    private val navigationPressedKey: MutableState<String>,
    private val navigationTransitionRequestId: MutableLongState
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
        navigationPressedKey.value = ""
        navigationTransitionRequestId.longValue = 0L
    }
}
