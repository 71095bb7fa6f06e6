package cn.valrorio.payment.models

/**
 * A company the user has opened for payments.
 */
data class PaymentCorpInfo(
    val id: Long = 0L,
    val name: String = "",
    val status: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        name = data["name"].asText(),
        status = data["status"].asText(),
        rawData = data
    )
}
