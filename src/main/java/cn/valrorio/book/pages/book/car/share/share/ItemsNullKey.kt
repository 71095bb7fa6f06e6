package cn.valrorio.book.pages.book.car.share.share

// Default content type for list items: none.
object ItemsNullKey : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
