package cn.valrorio.book.pages.book.statistics.permission

private class ItemsIndexedContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Reading the item throws if the index is out of range, matching the key lookup.
        items[index]
        return null
    }
}
