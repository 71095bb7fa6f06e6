package cn.valrorio.payment.models

/**
 * One SMS package on offer: count messages for money; defaultChecked marks the package the page
 * selects first.
 */
data class SmsItem(
    val smsId: String = "",
    val smsName: String = "",
    val count: Int = 0,
    val money: String = "",
    val price: String = "",
    val defaultChecked: Int = 0,
    val rawData: Map<String, Any?> = emptyMap()
) {
    // smsId falls back to "pid"; price falls back to money.
    constructor(data: Map<String, Any?>) : this(
        smsId = data["smsId"].asText(data["pid"].asText()),
        smsName = data["smsName"].asText(data["name"].asText()),
        count = data["count"].asInt(),
        money = data["money"].asText(),
        price = data["price"].asText(data["money"].asText()),
        defaultChecked = data["defaultChecked"].asInt(),
        rawData = data
    )
}
