/*
 * Models one paid maintenance item, built directly or from a loosely keyed map.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

/**
 * 保养订单商品项。
 */
data class MaintainPayItem(
    val maintainId: String = "",
    val money: Double = 0.0
) {
    /**
     * Nests asText calls over the maintainId, pid and id keys, then applies parseProductId; money
     * nests asDouble over money and price.
     */
    constructor(data: Map<String, Any?>) : this(
        parseProductId(asText(data["maintainId"], asText(data["pid"], asText(data["id"])))),
        money = asDouble(data["money"], asDouble(data["price"]))
    )
}
