/*
 * Turns a key function of index and entry into the index-only key lookup that lazy lists use.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

internal class SubListItemKey(
    private val key: (index: Int, item: BindSubItem) -> Any,
    private val items: List<BindSubItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
