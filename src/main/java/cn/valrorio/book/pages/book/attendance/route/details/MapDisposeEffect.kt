/*
 * Lets a DisposableEffect return this object so that leaving composition calls dispose on the map
 * controller.
 */
package cn.valrorio.book.pages.book.attendance.route.details

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.components.TiandiMapController

class MapDisposeEffect(private val mapController: TiandiMapController) : DisposableEffectResult {
    override fun dispose() {
        mapController.dispose()
    }
}
