/*
 * As a () -> Unit, an instance serves directly as a click lambda; invoking it forwards to
 * booksetVoucherPageOnCopyClick.
 */
package cn.valrorio.finance.pages.bookset.voucher

import androidx.compose.runtime.MutableState

internal class VoucherCopyClickAction(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val voucher: MutableState<VoucherInfo>
) : () -> Unit {
    override fun invoke() {
        booksetVoucherPageOnCopyClick(onNavigate, voucher)
    }
}
