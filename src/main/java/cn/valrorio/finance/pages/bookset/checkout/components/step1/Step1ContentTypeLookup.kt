/*
 * Turns a list index into the content type of the item at that index, using the given function.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step1

class Step1ContentTypeLookup(
    private val contentType: (Step1CheckItemData) -> Any?,
    private val items: List<Step1CheckItemData>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
