/*
 * DisposableEffect cleanup that detaches a lifecycle observer, hides the loading display and runs
 * leavePage with the scope and visit counter.
 */
package cn.valrorio.shop.pages.shop.stores.details

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope

class ShopStoresDetailsDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scope: CoroutineScope,
    private val pageVisitId: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Hides any loading display still shown so it does not outlive the page.
        Uni.hideLoading()
        leavePage(scope, pageVisitId)
    }
}
