package cn.valrorio.payment.models

/**
 * One live-streaming shop product as the server lists it (Douyin first, then Kuaishou).
 */
data class PaymentZhiboItem(
    val zhiboId: String = "",
    val name: String = "",
    val money: String = "",
    val price: String = "",
    val endTime: String = "",
    val status: String = ""
) {
    // zhiboId falls back to "pid".
    constructor(data: Map<String, Any?>) : this(
        zhiboId = data["zhiboId"].asText(data["pid"].asText()),
        name = data["name"].asText(),
        money = data["money"].asText(),
        price = data["price"].asText(),
        endTime = data["endTime"].asText(),
        status = data["status"].asText()
    )
}
