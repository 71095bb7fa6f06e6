/*
 * Bundles a voucher page's shared states into one object whose suspend invoke passes them all,
 * plus the appr flag, to booksetVoucherPageApproveVoucher.
 */
package cn.valrorio.finance.pages.bookset.voucher

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class VoucherApproveTask(
    private val appr: Boolean,
    private val userId: Long,
    private val logger: Logger,
    private val currentBookset: MutableState<BooksetLite?>,
    private val voucher: MutableState<VoucherInfo>,
    private val onBack: () -> Unit,
    private val jieList: MutableState<List<VoucherJour>>,
    private val daiList: MutableState<List<VoucherJour>>,
    private val bills: MutableState<List<VoucherBill>?>,
    private val logs: MutableState<List<String>?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Argument order differs from constructor order and appr comes last; jieList and daiList
        // share a type, so swapping them would still compile.
        booksetVoucherPageApproveVoucher(userId, logger, currentBookset, voucher, onBack, jieList, daiList, bills, logs, appr)
    }
}
