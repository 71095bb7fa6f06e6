/*
 * Compose runs dispose when the effect leaves or restarts; it detaches subscriptionId from the
 * voucher.upt event.
 */
package cn.valrorio.finance.pages.bookset.voucher

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

class VoucherUpdateDisposer(private val subscriptionId: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("voucher.upt", subscriptionId)
    }
}
