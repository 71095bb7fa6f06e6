/*
 * Effect cleanup that removes this subscription id's listener for the route auto-focus ready event
 * when the effect is disposed.
 */
package cn.valrorio.book.pages.book.manage.create

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class RouteAutoFocusDisposable(
    private val autoFocusSubscriptionId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("main.routeAutoFocus.ready", autoFocusSubscriptionId)
    }
}
