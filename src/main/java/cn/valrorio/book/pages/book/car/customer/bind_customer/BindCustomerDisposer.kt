package cn.valrorio.book.pages.book.car.customer.bind_customer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import cn.valrorio.common.utils.EventUtil

internal class BindCustomerDisposer(
    private val cacheKey: String,
    private val bookSelectCallbackId: String,
    private val subscriptionId: String,
    private val latestSnapshot: State<BindCustomerPageSnapshot>,
) : DisposableEffectResult {
    /**
     * Order matters: the finishing flag is read before clear removes it, so a closing page neither
     * saves a snapshot nor keeps its entry.
     */
    override fun dispose() {
        val finishing = BindCustomerPageStateCache.isFinishing(cacheKey)
        // Keep the page state for when the page comes back, unless it is closing for good
        if (!finishing) {
            BindCustomerPageStateCache.save(cacheKey, latestSnapshot.value)
        }
        // A child page still needs the book selection events, so stay subscribed while it is open
        if (!BindCustomerPageStateCache.isChildNavigating(cacheKey)) {
            EventUtil.off(bookSelectCallbackId, subscriptionId)
        }
        // Clearing also drops the child-navigating flag, so a closed page leaves nothing behind in
        // the cache.
        if (finishing) {
            BindCustomerPageStateCache.clear(cacheKey)
        }
    }
}
