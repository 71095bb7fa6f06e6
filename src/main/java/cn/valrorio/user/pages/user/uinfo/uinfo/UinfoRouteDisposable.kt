/*
 * Cleanup object for a DisposableEffect: on dispose it unbinds the auth service's navigator and
 * removes its listener for main.routeTransition.finished.
 */
package cn.valrorio.user.pages.user.uinfo.uinfo

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.services.authService
import cn.valrorio.common.utils.EventUtil

class UinfoRouteDisposable(
    private val routeTransitionSubscription: String,
) : DisposableEffectResult {
    override fun dispose() {
        authService.bindNavigator(null)
        EventUtil.off("main.routeTransition.finished", routeTransitionSubscription)
    }
}
