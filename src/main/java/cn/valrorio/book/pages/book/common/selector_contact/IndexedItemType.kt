package cn.valrorio.book.pages.book.common.selector_contact

class IndexedItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Touches the item for the index check only; all items share one content type.
    override fun invoke(index: Int): Any? {
        // Indexing keeps the out-of-range failure; null means every row shares one content type.
        items[index]
        return null
    }
}
