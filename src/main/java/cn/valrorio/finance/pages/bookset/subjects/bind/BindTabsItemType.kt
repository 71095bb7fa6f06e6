/*
 * Gives every tab a null content type, but reads the item first so an invalid index throws.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

internal class BindTabsItemType(private val items: List<BindTabItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
