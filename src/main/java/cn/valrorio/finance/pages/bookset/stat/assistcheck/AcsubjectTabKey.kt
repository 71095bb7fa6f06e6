/*
 * Turns an index-and-tab key function into an index-only key lookup.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

private class AcsubjectTabKey(
    private val items: List<AcsubjectTabItem>,
    private val key: (Int, AcsubjectTabItem) -> Any
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
