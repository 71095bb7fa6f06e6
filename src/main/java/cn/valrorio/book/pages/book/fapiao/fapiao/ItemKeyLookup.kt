/*
 * Turns a key function that takes an index and a row into an index-only function by looking up
 * items[index].
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

internal class ItemKeyLookup(
    private val key: (Int, MonthRow) -> Any,
    private val items: List<MonthRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
