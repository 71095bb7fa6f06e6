/*
 * Adapts an (index, item) key function to take only the index, by looking up items[index].
 */
package cn.valrorio.finance.pages.bookset.stat.profit

internal class ProfitItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
