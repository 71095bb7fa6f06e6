/*
 * Turns a list index into a lazy-list key by giving the index and its item to key.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

class SelectedFilterBarItemKey(
    private val key: (index: Int, item: SelectedItem) -> Any,
    private val items: List<SelectedItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
