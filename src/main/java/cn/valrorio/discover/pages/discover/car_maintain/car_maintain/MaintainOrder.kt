/*
 * Holds a maintenance order and the payment options shown with it, such as coin, coupon, VIP and
 * spec deductions. The secondary constructor parses a response map into it, and toRouteMap turns
 * the fields back into a map under the same keys, ready to pass to another page.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

/**
 * Every field has a default, so the primary constructor also works with no arguments and gives a
 * zero-valued order.
 */
data class MaintainOrder(
    val id: Long = 0,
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
     * Some keys have a second source. The id falls back to orderId, and price tries price, then
     * totalAmount, then fallbackPrice. When showVip is absent it becomes whether useVip is above
     * zero, so a map with useVip 5.0 and no showVip shows the VIP option.
     */
    constructor(data: Map<String, Any?>, fallbackPrice: Double = 0.0) : this(
        id = asLong(data["id"], asLong(data["orderId"])),
        totalAmount = asText(data["totalAmount"], "0"),
        orderNumber = asText(data["orderNumber"], "0"),
        body = asText(data["body"]),
        price = asDouble(data["price"], asDouble(data["totalAmount"], fallbackPrice)),
        pid = asText(data["pid"]),
        showCoin = asBoolean(data["showCoin"]),
        showCoupon = asBoolean(data["showCoupon"]),
        useCoin = asDouble(data["useCoin"]),
        maxPrice = asDouble(data["maxPrice"]),
        coinPrice = asDouble(data["coinPrice"]),
        useCoupon = asDouble(data["useCoupon"]),
        showVip = asBoolean(data["showVip"], asDouble(data["useVip"]) > 0),
        vipType = asText(data["vipType"]),
        vipName = asText(data["vipName"]),
        useVip = asDouble(data["useVip"]),
        showSpec = asText(data["showSpec"]),
        useSpec = asDouble(data["useSpec"]),
        buyType = asText(data["buyType"]),
    )

    /**
     * The linked map keeps the keys in field order, and orderId is never written.
     */
    fun toRouteMap(): Map<String, Any?> =
        linkedMapOf(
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
