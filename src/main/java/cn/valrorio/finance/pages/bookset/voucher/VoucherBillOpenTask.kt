/*
 * Wraps a single bill with a navigation callback and logger so a coroutine can later open it
 * through booksetVoucherPageOpenBill.
 */
package cn.valrorio.finance.pages.bookset.voucher

import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

internal class VoucherBillOpenTask(
    private val bill: VoucherBill,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val logger: Logger
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        booksetVoucherPageOpenBill(onNavigate, logger, bill)
    }
}
