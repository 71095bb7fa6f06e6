package cn.valrorio.book.pages.book.car.claim_settlement

/** One payable maintain item. */
private data class MaintainPayItem(
    val maintainId: String = "",
    val money: Double = 0.0
) {
    // maintainId falls back to "pid" and then "id"; money falls back to "price".
    constructor(data: Map<String, Any?>) : this(
        maintainId = parseProductId(data["maintainId"].asText(data["pid"].asText(data["id"].asText()))),
        money = data["money"].asDouble(data["price"].asDouble())
    )
}
