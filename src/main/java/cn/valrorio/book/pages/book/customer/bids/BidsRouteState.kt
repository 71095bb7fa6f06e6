/*
 * Private holder for a book id, customer map, href and token, defaulting to zero and empty values.
 */
package cn.valrorio.book.pages.book.customer.bids

private data class BidsRouteState(
    val bookId: Long = 0L,
    val customer: Map<String, Any> = emptyMap(),
    val href: String = "",
    val token: String = "",
)
