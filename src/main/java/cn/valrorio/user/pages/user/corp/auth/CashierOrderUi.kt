/*
 * Holds one cashier order and turns it into a map for routing.
 */
package cn.valrorio.user.pages.user.corp.auth

private data class CashierOrderUi(
    val id: Long = 0L,
    val totalAmount: String = "0",
    val orderNumber: String = "0",
    val body: String = "",
    val price: Double = 0.0,
    val pid: String = "",
    val rawData: Map<String, Any> = emptyMap()
) {
    fun toRouteMap(): Map<String, Any> {
        // Typed fields are added after rawData, so they replace any same-named keys, e.g. rawData
        // id 5 becomes 7 when id is 7.
        return rawData + linkedMapOf(
            "id" to id,
            "totalAmount" to totalAmount,
            "orderNumber" to orderNumber,
            "body" to body,
            "price" to price,
            "pid" to pid
        )
    }
}
