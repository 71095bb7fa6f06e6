package cn.valrorio.msg.pages.msg.search

// Items have no content type; the item is only looked up by index.
internal class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Always yields null, whether or not the item is null.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
