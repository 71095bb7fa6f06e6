/*
 * Builds a DisposableEffectResult that removes the given observer from the owner's lifecycle when
 * disposed, so it stops receiving lifecycle events.
 */
package cn.valrorio.book.pages.book.car.car_label

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 页面销毁时解绑生命周期观察器的可销毁对象。
 */
fun carLabelOnDispose(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}
