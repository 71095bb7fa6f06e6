/*
 * Releases what a Compose DisposableEffect set up. Compose calls dispose when the effect leaves
 * composition or its keys change. Three EventUtil.off calls pair an event name with its
 * subscription key. Uni.hideLoading runs last.
 */
package cn.valrorio.book.pages.book.car.churu

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

// 释放资源
class ChuruEventDisposable(
    private val contractSelectEvent: String,
    private val contractSub: String,
    private val carportSelectEvent: String,
    private val carportSub: String,
    private val newCarportSelectEvent: String,
    private val newCarportSub: String,
    private val refreshSub: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off(contractSelectEvent, contractSub)
        EventUtil.off(carportSelectEvent, carportSub)
        EventUtil.off(newCarportSelectEvent, newCarportSub)
        // Only the subscription key comes from the constructor here; the event name is fixed, so
        // refreshSub must have been registered under this same name.
        EventUtil.off("refreshChuru", refreshSub)
        Uni.hideLoading()
    }
}
