/*
 * Passes the index and items[index] to key, returning its result as that row's key.
 */
package cn.valrorio.book.pages.book.manage.contacts.history

internal class HistoryItemKey4(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
