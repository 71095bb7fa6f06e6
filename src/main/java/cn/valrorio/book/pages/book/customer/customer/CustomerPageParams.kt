/*
 * Immutable page index and phone pair; both have defaults, so callers may omit either.
 */
package cn.valrorio.book.pages.book.customer.customer

internal data class CustomerPageParams(
    val index: Int = 0,
    val phone: String = ""
)
