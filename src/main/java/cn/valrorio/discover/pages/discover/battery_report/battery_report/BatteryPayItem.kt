/*
 * Holds one battery payment record; the map constructor reads its fields, passing the id and pid
 * readings as arguments to the batteryId read and money to the price read.
 */
package cn.valrorio.discover.pages.discover.battery_report.battery_report

data class BatteryPayItem(
    val batteryId: String = "",
    val money: Double = 0.0,
    val count: Int = 0,
    val price: Double = 0.0,
    val payId: String = "",
) {
    constructor(data: Map<String, Any?>) : this(
        parseProductId(
            data["batteryId"].asText(data["id"].asText(data["pid"].asText()))
        ),
        data["money"].asDouble(),
        data["count"].asInt(),
        data["price"].asDouble(data["money"].asDouble()),
        data["payId"].asText(),
    )
}
