/*
 * Pairs a target book id with a callback id, both defaulted.
 */
package cn.valrorio.book.pages.book.car.customer.bind_customer

internal data class BindCustomerRouteState(
    val targetBookId: Long = 0L,
    val callbackId: String = "",
)
