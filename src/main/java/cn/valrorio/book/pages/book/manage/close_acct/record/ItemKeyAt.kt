/*
 * Turns an item-based key function into an index-based one via items[index].
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
