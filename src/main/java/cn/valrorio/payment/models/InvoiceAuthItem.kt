package cn.valrorio.payment.models

/**
 * One invoicing-service product on offer; status tells whether the user has it opened.
 */
data class InvoiceAuthItem(
    val pid: String = "",
    val name: String = "",
    val money: String = "",
    val status: String = "",
    val price: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    // price falls back to money.
    constructor(data: Map<String, Any?>) : this(
        pid = data["pid"].asText(),
        name = data["name"].asText(),
        money = data["money"].asText(),
        status = data["status"].asText(),
        price = data["price"].asText(data["money"].asText()),
        rawData = data
    )
}
