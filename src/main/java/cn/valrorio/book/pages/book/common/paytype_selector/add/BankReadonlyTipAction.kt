/*
 * Stateless singleton callback whose invoke simply calls showReadonlyTip.
 */
package cn.valrorio.book.pages.book.common.paytype_selector.add

internal object BankReadonlyTipAction : () -> Unit {
    override operator fun invoke() {
        showReadonlyTip()
    }
}
