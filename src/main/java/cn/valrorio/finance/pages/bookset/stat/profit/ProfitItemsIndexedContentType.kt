package cn.valrorio.finance.pages.bookset.stat.profit

/**
 * Always returns null, so every item shares one content type.
 */
internal class ProfitItemsIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items carry no content type; the lookup still checks the index.
        items[index]
        return null
    }
}
