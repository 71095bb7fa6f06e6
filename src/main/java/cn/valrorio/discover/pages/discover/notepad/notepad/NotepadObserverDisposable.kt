/*
 * Removes observer from lifecycleOwner's lifecycle when the owning DisposableEffect is disposed,
 * so after that the observer gets no more lifecycle events from it.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class NotepadObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
