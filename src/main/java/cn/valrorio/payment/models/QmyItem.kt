package cn.valrorio.payment.models

/**
 * One Qimoyi device product on offer.
 */
data class QmyItem(
    val id: Long = 0L,
    val qmyId: String = "",
    val name: String = "",
    val money: String = "",
    val price: String = "",
    val iccId: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    // qmyId falls back to "pid"; price falls back to money.
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        qmyId = data["qmyId"].asText(data["pid"].asText()),
        name = data["name"].asText(),
        money = data["money"].asText(),
        price = data["price"].asText(data["money"].asText()),
        iccId = data["iccId"].asText(),
        rawData = data
    )
}
