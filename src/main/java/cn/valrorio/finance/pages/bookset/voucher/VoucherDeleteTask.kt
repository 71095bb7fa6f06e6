/*
 * Unlike VoucherDeleteClickAction, it holds no scope; its suspend invoke receives a CoroutineScope
 * at call time and forwards user, bookset and voucher state to booksetVoucherPageDeleteVoucher.
 */
package cn.valrorio.finance.pages.bookset.voucher

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class VoucherDeleteTask(
    private val userId: Long,
    private val onBack: () -> Unit,
    private val logger: Logger,
    private val currentBookset: MutableState<BooksetLite?>,
    private val voucher: MutableState<VoucherInfo>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        booksetVoucherPageDeleteVoucher(userId, onBack, logger, currentBookset, voucher)
    }
}
