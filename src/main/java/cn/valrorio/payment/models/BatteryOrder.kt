/*
 * Describes a battery order read from an untyped response map and turned back into an ordered map
 * for routing. The map constructor reads each known key into a typed field and keeps the source
 * map as rawData; toRouteMap writes the typed fields out again under the same key names.
 */
package cn.valrorio.payment.models

/**
 * Defaults let an order be built with no data; totalAmount and orderNumber are strings that
 * default to "0", not numbers.
 */
data class BatteryOrder(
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
    val rawData: Map<String, Any?> = emptyMap(),
) {
    /**
     * fallbackPrice is passed only when reading price; every other key uses its reader with no
     * argument, or "0" for totalAmount and orderNumber.
     */
    constructor(data: Map<String, Any?>, fallbackPrice: Double = 0.0) : this(
        id = data["id"].asLong(),
        totalAmount = data["totalAmount"].asText("0"),
        orderNumber = data["orderNumber"].asText("0"),
        body = data["body"].asText(),
        price = data["price"].asDouble(fallbackPrice),
        pid = data["pid"].asText(),
        showCoin = data["showCoin"].asBool(),
        showCoupon = data["showCoupon"].asBool(),
        useCoin = data["useCoin"].asDouble(),
        maxPrice = data["maxPrice"].asDouble(),
        coinPrice = data["coinPrice"].asDouble(),
        useCoupon = data["useCoupon"].asDouble(),
        showVip = data["showVip"].asBool(),
        vipType = data["vipType"].asText(),
        vipName = data["vipName"].asText(),
        useVip = data["useVip"].asDouble(),
        showSpec = data["showSpec"].asText(),
        useSpec = data["useSpec"].asDouble(),
        buyType = data["buyType"].asText(),
        rawData = data,
    )

    /**
     * linkedMapOf keeps insertion order, so keys come out in field order; rawData is left out, so
     * any key outside the nineteen fields is dropped.
     */
    fun toRouteMap(): Map<String, Any?> = linkedMapOf(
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
