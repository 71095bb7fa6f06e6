package cn.valrorio.book.pages.book.customer.selector

// Default content type: no type for any item
object NullKey : (Any?) -> Nothing? {
    /**
     * Returning null means every item shares one default content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
