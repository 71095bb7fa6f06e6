/*
 * Lets a DisposableEffect return a snapshot ObserverHandle, so disposing the effect also disposes
 * the handle and stops that observation.
 */
package cn.valrorio.book.pages.book.customer.create

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.ObserverHandle

class ObserverHandleDisposable(private val observer: ObserverHandle) : DisposableEffectResult {



    override fun dispose() {

        observer.dispose()

    }

}
