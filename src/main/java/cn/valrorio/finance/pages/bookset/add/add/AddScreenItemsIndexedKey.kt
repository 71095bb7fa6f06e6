/*
 * Builds each lazy-list key by passing the index and the element at that index to the supplied key
 * function.
 */
package cn.valrorio.finance.pages.bookset.add.add

private class AddScreenItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
