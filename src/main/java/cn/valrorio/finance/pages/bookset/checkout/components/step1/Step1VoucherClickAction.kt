/*
 * A click handler with no arguments that passes its fixed item to the voucher callback.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step1

internal class Step1VoucherClickAction(
    private val onVoucherClick: (Step1CheckItemData) -> Unit,
    private val item: Step1CheckItemData,
) : Function0<Unit> {
    override fun invoke() {
        onVoucherClick(item)
    }
}
