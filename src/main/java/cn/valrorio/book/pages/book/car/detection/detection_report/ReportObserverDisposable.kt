/*
 * Detaches a lifecycle observer from its owner when a Compose effect is disposed, so the observer
 * stops receiving lifecycle events.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ReportObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
