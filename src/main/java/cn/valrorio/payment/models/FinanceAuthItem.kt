package cn.valrorio.payment.models

/**
 * One finance-service product on offer; bid names the package it belongs to.
 */
data class FinanceAuthItem(
    val pid: String = "",
    val bid: String = "",
    val name: String = "",
    val money: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    constructor(data: Map<String, Any?>) : this(
        pid = data["pid"].asText(),
        bid = data["bid"].asText(),
        name = data["name"].asText(),
        money = data["money"].asText(),
        rawData = data
    )
}
