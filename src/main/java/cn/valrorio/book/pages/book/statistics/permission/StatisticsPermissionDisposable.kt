/*
 * Serves as the cleanup result of a Compose disposable effect. On dispose it removes the lifecycle
 * observer from the owner's lifecycle and then hides the loading indicator through Uni.
 */
package cn.valrorio.book.pages.book.statistics.permission

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cn.valrorio.common.utils.Uni

private class StatisticsPermissionDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        Uni.hideLoading()
    }
}
