/*
 * Immutable user id, name and portrait, each with a default so any may be omitted.
 */
package cn.valrorio.book.pages.book.customer.customer

data class CustomerFilterPersonSnapshot(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
)
