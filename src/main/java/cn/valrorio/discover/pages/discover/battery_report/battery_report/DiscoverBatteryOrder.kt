/*
 * Holds an order's price, coin, coupon, VIP and spec details. The secondary constructor builds it
 * from a loosely typed map, and toRouteMap turns it back into an ordered map keyed by the property
 * names.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

/**
 * Every property has a default, so DiscoverBatteryOrder() gives id 0, totalAmount and orderNumber
 * "0", every other string empty, every flag false and every amount 0.0.
 */
data class DiscoverBatteryOrder(
    val id: Long = 0L,
    val totalAmount: String = "0",
    val orderNumber: String = "0",
    val body: String = "",
    val price: Double = 0.0,
    val pid: String = "",
    val showCoin: Boolean = false,
    val showCoupon: Boolean = false,
    val useCoin: Double = 0.0,
    val maxPrice: Double = 0.0,
    val coinPrice: Double = 0.0,
    val useCoupon: Double = 0.0,
    val showVip: Boolean = false,
    val vipType: String = "",
    val vipName: String = "",
    val useVip: Double = 0.0,
    val showSpec: String = "",
    val useSpec: Double = 0.0,
    val buyType: String = "",
) {
    /**
     * Each property reads its own key. For "id", the "orderId" entry's converted value is passed
     * as the argument to asLong. For "price", fallbackPrice is passed to asDouble. Keys missing
     * from the map are still looked up, since Map.get returns null for them.
     */
    constructor(data: Map<String, Any?>, fallbackPrice: Double = 0.0) : this(
        id = data["id"].asLong(data["orderId"].asLong()),
        totalAmount = data["totalAmount"].asText("0"),
        orderNumber = data["orderNumber"].asText("0"),
        body = data["body"].asText(),
        price = data["price"].asDouble(fallbackPrice),
        pid = data["pid"].asText(),
        showCoin = data["showCoin"].asBoolean(),
        showCoupon = data["showCoupon"].asBoolean(),
        useCoin = data["useCoin"].asDouble(),
        maxPrice = data["maxPrice"].asDouble(),
        coinPrice = data["coinPrice"].asDouble(),
        useCoupon = data["useCoupon"].asDouble(),
        showVip = data["showVip"].asBoolean(),
        vipType = data["vipType"].asText(),
        vipName = data["vipName"].asText(),
        useVip = data["useVip"].asDouble(),
        showSpec = data["showSpec"].asText(),
        useSpec = data["useSpec"].asDouble(),
        buyType = data["buyType"].asText(),
    )

    /**
     * A linkedMapOf keeps the declaration order of the properties. It writes every property under
     * the key the map constructor reads, except "orderId", which it never writes.
     */
    fun toRouteMap(): Map<String, Any> = linkedMapOf(
        "id" to id,
        "totalAmount" to totalAmount,
        "orderNumber" to orderNumber,
        "body" to body,
        "price" to price,
        "pid" to pid,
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
        "showSpec" to showSpec,
        "useSpec" to useSpec,
        "buyType" to buyType,
    )
}
