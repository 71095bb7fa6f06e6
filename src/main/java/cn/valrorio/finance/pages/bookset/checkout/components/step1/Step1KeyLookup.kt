/*
 * Turns a list index into the key of the item at that index, using the given function.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step1

class Step1KeyLookup(
    private val key: (Step1CheckItemData) -> Any,
    private val items: List<Step1CheckItemData>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
