package cn.valrorio.payment.models

/**
 * One VIP level on offer; isBuy marks the level the account holds now, canBuy whether it may be
 * bought (a downgrade may not).
 */
data class PaymentServiceVipItem(
    val vid: String = "",
    val name: String = "",
    val money: String = "",
    val price: String = "",
    val isBuy: Boolean = false,
    val canBuy: Boolean = true,
    val details: List<String> = emptyList(),
    val rawData: Map<String, Any?> = emptyMap()
) {
    // vid falls back to "pid"; price falls back to money.
    constructor(data: Map<String, Any?>) : this(
        vid = data["vid"].asText(data["pid"].asText()),
        name = data["name"].asText(),
        money = data["money"].asText(),
        price = data["price"].asText(data["money"].asText()),
        isBuy = data["isBuy"].asBool(),
        canBuy = data["canBuy"].asBool(true),
        details = (data["details"] as? List<*>).orEmpty().map { it.asText() },
        rawData = data
    )
}
