/*
 * Releases a brand event subscription when a Compose disposable effect ends, turning off the
 * stored id on the "search-filter.brand" channel if one was set.
 */
package cn.valrorio.book.pages.book.common.search_filter

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil

class BrandSubscriptionDisposer(
    private val brandSubscriptionIdDelegate: MutableState<String?>,
) : DisposableEffectResult {

    override fun dispose() {
        brandSubscriptionIdDelegate.value?.let { EventUtil.off("search-filter.brand", it) }
    }
}
