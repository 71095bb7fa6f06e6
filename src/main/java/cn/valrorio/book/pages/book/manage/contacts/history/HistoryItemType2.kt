/*
 * Returns null as each row's content type, after reading items[index].
 */
package cn.valrorio.book.pages.book.manage.contacts.history

internal class HistoryItemType2(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
