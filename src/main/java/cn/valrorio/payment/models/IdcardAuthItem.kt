package cn.valrorio.payment.models

/**
 * One identity-check product on offer.
 */
data class IdcardAuthItem(
    val idcardId: String = "",
    val name: String = "",
    val money: String = "",
    val price: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    // idcardId falls back to "pid"; price falls back to money.
    constructor(data: Map<String, Any?>) : this(
        idcardId = data["idcardId"].asText(data["pid"].asText()),
        name = data["name"].asText(),
        money = data["money"].asText(),
        price = data["price"].asText(data["money"].asText()),
        rawData = data
    )
}
