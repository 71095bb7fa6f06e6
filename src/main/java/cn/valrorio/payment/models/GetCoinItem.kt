package cn.valrorio.payment.models

/**
 * One coin grant: allCoin coins valid from startDate to endDate; status "已过期" once expired, tip
 * a note such as "已兑换".
 */
data class GetCoinItem(
    val id: Long = 0L,
    val name: String = "",
    val allCoin: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val status: String = "",
    val tip: String = ""
) {
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        name = data["name"].asText(),
        allCoin = data["allCoin"].asText(),
        startDate = data["startDate"].asText(),
        endDate = data["endDate"].asText(),
        status = data["status"].asText(),
        tip = data["tip"].asText()
    )
}
