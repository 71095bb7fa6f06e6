/*
 * Gives every entry a null content type, but indexes items first so invalid indices throw.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

internal class SubListItemType(private val items: List<BindSubItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
