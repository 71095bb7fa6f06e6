/*
 * Immutable holder of one user identifier, with value-based equality and copying.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

data class CostFlowPerson(
    val userId: String = "",
)
