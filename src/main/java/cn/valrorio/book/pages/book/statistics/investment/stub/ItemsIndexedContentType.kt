package cn.valrorio.book.pages.book.statistics.investment.stub

/**
 * Content type lookup for the same rows; returns null for every index, so all rows are treated as
 * one kind.
 */
class ItemsIndexedContentType(
    private val items: List<InvestmentStubItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read, but rows share no content type.
        items[index]
        return null
    }
}
