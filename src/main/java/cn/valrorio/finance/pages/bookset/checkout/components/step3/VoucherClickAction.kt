/*
 * Binds one voucher to the click callback as a function with no arguments, which a row can call.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step3

// 点击凭证行时，把该凭证交给回调
internal class VoucherClickAction(
    private val onVoucherClick: (Step3VoucherData) -> Unit,
    private val item: Step3VoucherData
) : () -> Unit {
    override fun invoke() {
        onVoucherClick(item)
    }
}
