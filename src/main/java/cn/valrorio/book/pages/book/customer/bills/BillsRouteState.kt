/*
 * Private route settings for bills, starting with valid set to false, an empty callbackId and both
 * ids at zero.
 */
package cn.valrorio.book.pages.book.customer.bills

private data class BillsRouteState(
    val targetType: String = "账本",
    val targetId: Long = 0L,
    val targetCarId: Long = 0L,
    val routeType: String = "minishop",
    val callbackId: String = "",
    val valid: Boolean = false,
)
