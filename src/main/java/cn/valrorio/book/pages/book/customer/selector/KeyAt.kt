package cn.valrorio.book.pages.book.customer.selector

// Maps a list index to the key of the item at that index
internal class KeyAt(
    private val key: (SelectorMember) -> Any,
    private val items: List<SelectorMember>
) : (Int) -> Any {
    /**
     * Throws if index is outside items, so items must match the list size.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
