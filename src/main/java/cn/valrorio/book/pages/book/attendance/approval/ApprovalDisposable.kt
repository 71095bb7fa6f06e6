/*
 * Compose DisposableEffect result that, when the effect leaves composition, fires an event with an
 * empty payload and then disposes the given map controller.
 */
package cn.valrorio.book.pages.book.attendance.approval

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.utils.EventUtil

class ApprovalDisposable(private val mapController: TiandiMapController) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.fire("mainGoHomeRefresh", mapOf<String, Any>())
        mapController.dispose()
    }
}
