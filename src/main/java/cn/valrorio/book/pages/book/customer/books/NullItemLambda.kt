package cn.valrorio.book.pages.book.customer.books

// Default content type: every item has none
object NullItemLambda : (Any?) -> Any? {
    /**
     * Always null, so every item falls into one shared content type.
     */
    override fun invoke(p1: Any?): Nothing? = null

}
