package cn.valrorio.book.pages.book.common.markets

// All rows share the same (null) content type
internal class IndexedContentType(
    private val items: List<MarketShopItem>,
) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range index even though the value is discarded.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
