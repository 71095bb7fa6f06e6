/*
 * Models one battery line parsed from an untyped map.
 */
package cn.valrorio.payment.models

data class BatteryItem(
    val batteryId: String = "",
    val count: Int = 0,
    val per: String = "",
    val money: Double = 0.0,
    val price: Double = 0.0,
    val payId: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    /**
     * batteryId is read with id's text, itself read with pid's, as the argument, and price with
     * money's value, so all of these keys are read on each call.
     */
    constructor(data: Map<String, Any?>) : this(
        batteryId = data["batteryId"].asText(data["id"].asText(data["pid"].asText())),
        count = data["count"].asInt(),
        per = data["per"].asText(),
        money = data["money"].asDouble(),
        price = data["price"].asDouble(data["money"].asDouble()),
        payId = data["payId"].asText(),
        rawData = data,
    )
}
