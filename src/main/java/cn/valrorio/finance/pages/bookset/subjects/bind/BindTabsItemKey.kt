/*
 * Turns a key function of index and tab into the index-only key lookup that lazy lists use.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

internal class BindTabsItemKey(
    private val key: (index: Int, item: BindTabItem) -> Any,
    private val items: List<BindTabItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
