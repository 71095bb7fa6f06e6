/*
 * Holds an order's handler and its result and status strings, all with defaults, so
 * WholesaleOrder() gives an empty order whose handler userId is 0.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item

data class WholesaleOrder(
    val handler: WholesaleOrderUser = WholesaleOrderUser(),
    val result: String = "",
    val result2: String = "",
    val applyStatus: String = "",
    val orderStatus: String = "",
    val orderStatus2: String = "",
)
