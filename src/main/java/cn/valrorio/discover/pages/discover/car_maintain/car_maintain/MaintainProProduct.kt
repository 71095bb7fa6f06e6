/*
 * Holds a numeric proId, a maintainId string and money, each with a zero or empty default.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

data class MaintainProProduct(
    val proId: Long = 0,
    val maintainId: String = "",
    val money: Double = 0.0
) {
    /**
     * Here id feeds proId through asLong, so maintainId pairs maintainId with pid only.
     */
    constructor(data: Map<String, Any?>) : this(
        asLong(data["proId"], asLong(data["id"])),
        maintainId = parseProductId(asText(data["maintainId"], asText(data["pid"]))),
        money = asDouble(data["money"], asDouble(data["price"]))
    )
}
