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

// "0", "null" and "undefined" (any case) count as no product, as the car maintain record page reads them.
internal fun parseProductId(value: String): String {
    val text = value.trim()
    return if (text.isBlank() || text == "0" || text.equals("null", ignoreCase = true) || text.equals("undefined", ignoreCase = true)) "" else text
}
