/*
 * Unsubscribes one listener from the flow-changed event when its DisposableEffect leaves
 * composition, using the subscription id it was given.
 */
package cn.valrorio.book.pages.book.manage.appr.approval

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

internal class FlowChangedListenerRemover(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("book_manage_appr_approval.flow_changed", subscriptionId)
    }
}
