/*
 * Turns a list index into the content type of the voucher item at that index, using the given
 * function.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step2

class Step2ContentTypeLookup(
    private val contentType: (Step2VoucherData) -> Any?,
    private val items: List<Step2VoucherData>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
