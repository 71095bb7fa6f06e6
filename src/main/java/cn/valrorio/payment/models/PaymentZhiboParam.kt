package cn.valrorio.payment.models

/**
 * The Douyin shop offer the live-streaming page shows and buys. status is "已开通" once opened;
 * amount and orgAmount are the current and the original price as shown.
 */
data class PaymentZhiboParam(
    val status: String = "",
    val payId: String = "",
    val zhiboId: String = "",
    val price: String = "",
    val name: String = "",
    val endTime: String = "",
    val date: String = "",
    val amount: String = "0",
    val orgAmount: String = "0",
    val contTip: String = ""
) {
    constructor(data: Map<String, Any?>) : this(
        status = data["status"].asText(),
        payId = data["payId"].asText(),
        zhiboId = data["zhiboId"].asText(data["pid"].asText()),
        price = data["price"].asText(),
        name = data["name"].asText(),
        endTime = data["endTime"].asText(),
        date = data["date"].asText(),
        amount = data["amount"].asText("0"),
        orgAmount = data["orgAmount"].asText("0"),
        contTip = data["contTip"].asText()
    )
}
