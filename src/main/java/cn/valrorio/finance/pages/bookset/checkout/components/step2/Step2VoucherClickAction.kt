/*
 * A click handler with no arguments that passes its fixed item to the voucher callback.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step2

internal class Step2VoucherClickAction(
    private val onVoucherClick: (Step2VoucherData) -> Unit,
    private val item: Step2VoucherData,
) : Function0<Unit> {
    override fun invoke() {
        onVoucherClick(item)
    }
}
