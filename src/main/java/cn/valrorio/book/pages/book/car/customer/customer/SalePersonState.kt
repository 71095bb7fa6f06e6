/*
 * Identifies a salesperson; defaults are an empty name and user id 0.
 */
package cn.valrorio.book.pages.book.car.customer.customer

data class SalePersonState(
    val name: String = "",
    val userId: Long = 0
)
