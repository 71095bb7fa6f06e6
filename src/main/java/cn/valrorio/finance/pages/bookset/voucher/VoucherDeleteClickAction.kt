/*
 * A () -> Unit click handler that holds the voucher state, bookset state, user id, back callback,
 * logger and a CoroutineScope, and forwards them all to booksetVoucherPageOnDeleteClick.
 */
package cn.valrorio.finance.pages.bookset.voucher

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class VoucherDeleteClickAction(
    private val voucher: MutableState<VoucherInfo>,
    private val scope: CoroutineScope,
    private val userId: Long,
    private val onBack: () -> Unit,
    private val logger: Logger,
    private val currentBookset: MutableState<BooksetLite?>
) : () -> Unit {
    override fun invoke() {
        booksetVoucherPageOnDeleteClick(voucher, scope, userId, onBack, logger, currentBookset)
    }
}
