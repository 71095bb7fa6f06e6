package cn.valrorio.payment.models

/**
 * One use of coins: coin coins spent on date.
 */
data class UseCoinItem(
    val id: Long = 0L,
    val name: String = "",
    val coin: String = "",
    val date: String = ""
) {
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        name = data["name"].asText(),
        coin = data["coin"].asText(),
        date = data["date"].asText()
    )
}
