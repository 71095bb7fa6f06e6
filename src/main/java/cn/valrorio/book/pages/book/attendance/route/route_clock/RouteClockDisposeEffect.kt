/*
 * Tears down the route clock page's image event subscription, book listener and map, and can be
 * returned directly from a DisposableEffect block.
 */
package cn.valrorio.book.pages.book.attendance.route.route_clock

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.utils.EventUtil

class RouteClockDisposeEffect(
    private val imageSubscription: String,
    private val cancelBookListener: () -> Unit,
    private val mapController: TiandiMapController,
) : DisposableEffectResult {
    /**
     * Both listeners are removed before the map controller is disposed.
     */
    override fun dispose() {
        EventUtil.off("routeclock-img", imageSubscription)
        cancelBookListener()
        mapController.dispose()
    }
}
