/*
 * Adapts a two-argument key function to index-only lookups over a fixed list.
 */
package cn.valrorio.book.pages.book.contract.select.contracts

class ItemsIndexedKeyFunction(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
