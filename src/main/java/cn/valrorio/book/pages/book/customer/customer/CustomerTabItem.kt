/*
 * Immutable tab entry holding a name, a string id and an integer type, compared by value.
 */
package cn.valrorio.book.pages.book.customer.customer

internal data class CustomerTabItem(
    val name: String,
    val id: String,
    val type: Int
)
