package cn.valrorio.payment.models

/**
 * The state of a cashier order as its status endpoint reports it.
 */
data class OrderStatusResponse(
    val tradeStatus: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    constructor(data: Map<String, Any?>) : this(
        tradeStatus = data["tradeStatus"].asText(data["status"].asText()),
        rawData = data
    )
}
