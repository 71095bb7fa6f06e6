package cn.valrorio.book.pages.book.car.claim_settlement

/**
 * Every field has a default, so an empty instance can be built with no arguments.
 */
data class MaintainProProduct(
    val proId: Long = 0L,
    val maintainId: String = "",
    val money: Double = 0.0
) {
    // Each field falls back to an alternative key: proId -> id, maintainId -> pid, money -> price.
    constructor(data: Map<String, Any?>) : this(
        proId = data["proId"].asLong(data["id"].asLong()),
        maintainId = parseProductId(data["maintainId"].asText(data["pid"].asText())),
        money = data["money"].asDouble(data["price"].asDouble())
    )
}
