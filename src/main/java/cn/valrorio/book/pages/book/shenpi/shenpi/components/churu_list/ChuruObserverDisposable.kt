/*
 * Removes a lifecycle observer from its owner's lifecycle when the Compose DisposableEffect that
 * returned this result is disposed.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ChuruObserverDisposable(
    private val lifecycleOwner: LifecycleOwner ,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
