/*
 * When Compose disposes the effect, this passes the stored subId and the "car-sale.local-updated"
 * event name to EventUtil.off.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

// 组件释放回调
class PageSalesDisposable(
    private val subId: String
) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("car-sale.local-updated", subId)
    }
}
