/*
 * On dispose, removes the update-item event subscription registered under the key given at
 * construction.
 */
package cn.valrorio.book.pages.book.common.paytype_selector

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class UpdateSubscriptionDisposable(
    private val subscriptionKey: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("update-item", subscriptionKey)
    }
}
