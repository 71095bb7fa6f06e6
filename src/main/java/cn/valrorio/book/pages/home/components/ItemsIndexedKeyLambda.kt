/*
 * Turns a key function of index and item into one that takes only the index.
 */
package cn.valrorio.book.pages.home.components

private class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(index, items[index])
}
