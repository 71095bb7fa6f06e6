/*
 * Turns an item-based content-type lambda into an index-based one by looking the item up in the
 * list.
 */
package cn.valrorio.book.pages.book.contract.setting.permission

private class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
