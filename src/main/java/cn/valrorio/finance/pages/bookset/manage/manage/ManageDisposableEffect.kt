/*
 * This is the cleanup object returned from the manage page's disposable effect. On dispose it
 * stores the current scroll offset under the page key, drops the bookset-change listener and both
 * event subscriptions, then hides the loading indicator.
 */
package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

internal class ManageDisposableEffect(
    private val scrollPositionKey: String,
    private val scrollState: ScrollState,
    private val offBooksetChange: () -> Unit,
    private val reloadSubscriptionId: String,
    private val transitionSubscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        // This runs first, while scrollState still holds the page's last offset.
        BooksetManageScrollCache.update(scrollPositionKey, scrollState.value)
        offBooksetChange()
        EventUtil.off("bookset.reload", reloadSubscriptionId)
        EventUtil.off("main.routeTransition.finished", transitionSubscriptionId)
        Uni.hideLoading()
    }
}
