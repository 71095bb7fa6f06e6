/*
 * Calls booksetVoucherPageLoadVoucher with the shared page states, then
 * booksetVoucherPageEmitVoucherUpdated, strictly in that order.
 */
package cn.valrorio.finance.pages.bookset.voucher

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class VoucherSubscriptionReload(
    private val voucher: MutableState<VoucherInfo>,
    private val userId: Long,
    private val onBack: () -> Unit,
    private val logger: Logger,
    private val currentBookset: MutableState<BooksetLite?>,
    private val jieList: MutableState<List<VoucherJour>>,
    private val daiList: MutableState<List<VoucherJour>>,
    private val bills: MutableState<List<VoucherBill>?>,
    private val logs: MutableState<List<String>?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Captured before loading, so the loader receives the id present at call start even if it
        // replaces voucher.value.
        val id = voucher.value.id
        booksetVoucherPageLoadVoucher(userId, onBack, logger, currentBookset, voucher, jieList, daiList, bills, logs, id, false)
        // Read again after loading, so the emitted id is whichever voucher the load left in the
        // state.
        booksetVoucherPageEmitVoucherUpdated(0, voucher.value.id)
    }
}
