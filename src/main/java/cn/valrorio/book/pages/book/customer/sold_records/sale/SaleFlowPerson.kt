/*
 * Wraps one user identifier in an immutable value compared by content.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

data class SaleFlowPerson(
    val userId: String = ""
)
