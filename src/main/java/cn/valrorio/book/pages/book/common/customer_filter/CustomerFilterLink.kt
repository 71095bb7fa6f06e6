package cn.valrorio.book.pages.book.common.customer_filter

/**
 * A linked-book selection carried back to callers.
 */
internal data class CustomerFilterLink constructor(
    val bookId: Long = 0,
    val name: String = ""
) {
    /**
     * Keys "bookId" and "name" form the route map shape callers read.
     */
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "bookId" to bookId,
        "name" to name
    )
}
