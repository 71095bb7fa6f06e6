/*
 * A click handler with no arguments that passes its fixed item to the tip callback.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step1

internal class Step1TipClickAction(
    private val onTipClick: (Step1CheckItemData) -> Unit,
    private val item: Step1CheckItemData,
) : Function0<Unit> {
    override fun invoke() {
        onTipClick(item)
    }
}
