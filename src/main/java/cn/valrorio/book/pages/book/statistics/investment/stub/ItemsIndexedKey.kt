/*
 * Turns an index into a lazy-list key by calling the supplied key function with that index and its
 * item.
 */
package cn.valrorio.book.pages.book.statistics.investment.stub

class ItemsIndexedKey(
    private val key: (index: Int, item: InvestmentStubItem) -> Any,
    private val items: List<InvestmentStubItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
