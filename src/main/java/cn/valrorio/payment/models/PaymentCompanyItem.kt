/*
 * Reads one company-verification product from a server map.
 */
package cn.valrorio.payment.models

/**
 * One company-verification product on offer.
 */
data class PaymentCompanyItem(
    val pid: String = "",
    val name: String = "",
    val money: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    /**
     * Missing or unreadable fields become empty strings, and the full map stays in rawData.
     */
    constructor(data: Map<String, Any?>) : this(
        pid = data["pid"].asText(),
        name = data["name"].asText(),
        money = data["money"].asText(),
        rawData = data
    )
}
