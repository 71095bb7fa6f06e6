package cn.valrorio.payment.models

/**
 * One maintenance-record package on offer.
 */
data class MaintainItem(
    val maintainId: String = "",
    val name: String = "",
    val count: Int = 0,
    val money: String = "",
    val price: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    // maintainId falls back to "pid"; price falls back to money.
    constructor(data: Map<String, Any?>) : this(
        maintainId = data["maintainId"].asText(data["pid"].asText()),
        name = data["name"].asText(),
        count = data["count"].asInt(),
        money = data["money"].asText(),
        price = data["price"].asText(data["money"].asText()),
        rawData = data
    )
}
