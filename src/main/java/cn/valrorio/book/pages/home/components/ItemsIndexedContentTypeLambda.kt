package cn.valrorio.book.pages.home.components

private class ItemsIndexedContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // All items share the default (null) content type
    override operator fun invoke(index: Int): Any? {
        // The read keeps the index bounds check without using the item.
        items[index]
        return null
    }
}
