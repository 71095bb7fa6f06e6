/*
 * Groups the route arguments for the bind-bills page; because valid defaults to false, a
 * default-built state reports itself invalid.
 */
package cn.valrorio.book.pages.book.customer.bind_bills

data class BindBillsRouteState(
    val customerId: Long = 0L,
    val customerType: String = "",
    val targetId: Long = 0L,
    val callbackId: String = "",
    val type: String = "意向",
    val existingIds: List<Long> = emptyList(),
    val valid: Boolean = false
)
