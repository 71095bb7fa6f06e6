/*
 * Serves as the cleanup that the page's lifecycle DisposableEffect returns: the page registers an
 * observer and then hands it here, and dispose detaches it from the owner before hiding any
 * loading indicator still showing.
 */
package cn.valrorio.book.pages.book.fapiao.permission

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.Uni

/**
 * 释放时移除生命周期监听并隐藏加载提示
 */
internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        Uni.hideLoading()
    }
}
