/*
 * Cleans up when the notepad screen's effect is disposed: it hides the keyboard and the loading
 * indicator, hands the emitted flag to the close-emit check, and sends a leave call only for a
 * positive visit id.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class NotepadScreenDisposable(
    private val scope: CoroutineScope,
    private val pageParams: NotepadPageParams,
    private val emitted: MutableState<Boolean>,
    private val visitId: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        Uni.hideKeyboard()
        Uni.hideLoading()
        notepadScreenEmitCloseIfNeeded(pageParams, emitted)
        val visitIdValue = notepadScreenIntStateValue(visitId)
        if (visitIdValue > 0) {
            // dispose cannot suspend, so the leave call is launched on IO in the given scope,
            // using the value read at dispose time.
            scope.launch(Dispatchers.IO) {
                leaveNotepadPage(visitIdValue)
            }
        }
    }
}
