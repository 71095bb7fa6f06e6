/*
 * Turns a loosely typed map of order data into a typed MaintainOrder and back. The secondary
 * constructor reads each key through the any-typed readers: asText and asDouble below, plus asLong
 * and asBoolean. Each reader falls back to a default, or to another key, when a value is absent or
 * unreadable. When showVip is absent, it becomes true only if useVip reads above zero. toRouteMap
 * then emits every field under its own key name.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

/** A maintain order; [toRouteMap] hands its fields on as a route map. */
internal data class MaintainOrder(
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
    val buyType: String = ""
) {
    // Missing "id" falls back to "orderId", missing "price" to "totalAmount" and then to fallbackPrice.
    constructor(data: Map<String, Any?>, fallbackPrice: Double = 0.0) : this(
        id = data["id"].asLong(data["orderId"].asLong()),
        totalAmount = data["totalAmount"].asText("0"),
        orderNumber = data["orderNumber"].asText("0"),
        body = data["body"].asText(),
        price = data["price"].asDouble(data["totalAmount"].asDouble(fallbackPrice)),
        pid = data["pid"].asText(),
        showCoin = data["showCoin"].asBoolean(),
        showCoupon = data["showCoupon"].asBoolean(),
        useCoin = data["useCoin"].asDouble(),
        maxPrice = data["maxPrice"].asDouble(),
        coinPrice = data["coinPrice"].asDouble(),
        useCoupon = data["useCoupon"].asDouble(),
        showVip = data["showVip"].asBoolean(data["useVip"].asDouble() > 0.0),
        vipType = data["vipType"].asText(),
        vipName = data["vipName"].asText(),
        useVip = data["useVip"].asDouble(),
        showSpec = data["showSpec"].asText(),
        useSpec = data["useSpec"].asDouble(),
        buyType = data["buyType"].asText()
    )

    /**
     * Builds a LinkedHashMap, so iteration follows the order written here, which matches the
     * constructor's parameter order. All nineteen fields are included and none can be null, which
     * is why the value type is Any rather than Any?.
     */
    fun toRouteMap(): Map<String, Any> = linkedMapOf(
        "id" to id, "totalAmount" to totalAmount, "orderNumber" to orderNumber,
        "body" to body, "price" to price, "pid" to pid,
        "showCoin" to showCoin, "showCoupon" to showCoupon, "useCoin" to useCoin,
        "maxPrice" to maxPrice, "coinPrice" to coinPrice, "useCoupon" to useCoupon,
        "showVip" to showVip, "vipType" to vipType, "vipName" to vipName,
        "useVip" to useVip, "showSpec" to showSpec, "useSpec" to useSpec,
        "buyType" to buyType
    )
}

// Readers of the maintain models' maps: text (numbers and booleans as their text) and numbers.
internal fun Any?.asText(defaultValue: String = ""): String = asString(this, defaultValue)

/**
 * Numbers of any type are widened to Double, so Int 3 gives 3.0. Strings are trimmed before
 * parsing, so " 12.5 " gives 12.5, while "abc", null, a Boolean or any other type gives
 * defaultValue.
 */
internal fun Any?.asDouble(defaultValue: Double = 0.0): Double = when (this) {
    is Number -> toDouble()
    is String -> trim().toDoubleOrNull() ?: defaultValue
    else -> defaultValue
}
