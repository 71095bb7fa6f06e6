/*
 * Models a cashier order read from a loosely typed map, with copy helpers for coin use and product
 * selection, and flattens its fields back into an ordered map for routing. The secondary
 * constructor reads each key with a default for that field. toRouteMap writes the same keys but
 * not rawData, so input keys that are not fields are not carried into the route map.
 */
package cn.valrorio.payment.models

data class CashierOrderInfo(
    val id: Long = 0L,
    val totalAmount: String = "0",
    val orderNumber: String = "0",
    val price: Double = 0.0,
    val pid: String = "",
    val body: String = "",
    val showCoin: Boolean = false,
    val showCoupon: Boolean = false,
    val useCoin: Double = 0.0,
    val maxPrice: Double = 0.0,
    val coinPrice: Double = 0.0,
    val useCoupon: Double = 0.0,
    val showVip: Boolean = false,
    val vipType: String = "VIP",
    val vipName: String = "",
    val useVip: Double = 0.0,
    val vipBook: Boolean = true,
    val showSpec: String = "",
    val useSpec: Double = 0.0,
    val buyType: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    /**
     * The id is read from "id", with the "orderId" value passed as its fallback. The pid falls
     * back to fallbackPid, and the whole input map is kept as rawData.
     */
    constructor(data: Map<String, Any?>, fallbackPid: String = "") : this(
        id = data["id"].asLong(data["orderId"].asLong()),
        totalAmount = data["totalAmount"].asText("0"),
        orderNumber = data["orderNumber"].asText("0"),
        price = data["price"].asDouble(),
        pid = data["pid"].asText(fallbackPid),
        body = data["body"].asText(),
        showCoin = data["showCoin"].asBool(),
        showCoupon = data["showCoupon"].asBool(),
        useCoin = data["useCoin"].asDouble(),
        maxPrice = data["maxPrice"].asDouble(),
        coinPrice = data["coinPrice"].asDouble(),
        useCoupon = data["useCoupon"].asDouble(),
        showVip = data["showVip"].asBool(),
        vipType = data["vipType"].asText("VIP"),
        vipName = data["vipName"].asText(),
        useVip = data["useVip"].asDouble(),
        vipBook = data["vipBook"].asBool(true),
        showSpec = data["showSpec"].asCashierShowSpec(),
        useSpec = data["useSpec"].asDouble(),
        buyType = data["buyType"].asText(),
        rawData = data
    )

    fun withUseCoin(value: Double): CashierOrderInfo {
        // Negative amounts clamp to zero, so -3.5 gives 0.0 and 2.0 stays 2.0. All other fields
        // are copied unchanged.
        return copy(useCoin = value.coerceAtLeast(0.0))
    }

    /**
     * Replaces pid and price in one copy; useCoin and every other field keep their current values.
     */
    fun withQmySelection(pid: String, price: Double): CashierOrderInfo {
        return copy(pid = pid, price = price)
    }

    fun toRouteMap(): Map<String, Any> {
        // linkedMapOf keeps this insertion order when the map is iterated.
        return linkedMapOf(
            "id" to id,
            "totalAmount" to totalAmount,
            "orderNumber" to orderNumber,
            "price" to price,
            "pid" to pid,
            "body" to body,
            "showCoin" to showCoin,
            "showCoupon" to showCoupon,
            "useCoin" to useCoin,
            "maxPrice" to maxPrice,
            "coinPrice" to coinPrice,
            "useCoupon" to useCoupon,
            "showVip" to showVip,
            "vipType" to vipType,
            "vipName" to vipName,
            "useVip" to useVip,
            "vipBook" to vipBook,
            "showSpec" to showSpec,
            "useSpec" to useSpec,
            "buyType" to buyType
        )
    }
}
