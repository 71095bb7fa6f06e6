/*
 * Compose disposal result that detaches a lifecycle observer and clears the cached share-shop page
 * state unless a child page is being opened.
 */
package cn.valrorio.shop.pages.shop.share.shop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ShareShopDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val navigatingToChild: MutableState<Boolean>
) : DisposableEffectResult {
    /**
     * The flag is read at disposal, so it must be set before the effect leaves composition to keep
     * the cache.
     */
    override fun dispose() {
        // Detaching stops lifecycle events reaching the observer once the effect is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Keep the cached page state only while a child page is being opened
        if (!navigatingToChild.value) {
            ShareShopPageStateCache.clear()
        }
    }
}
