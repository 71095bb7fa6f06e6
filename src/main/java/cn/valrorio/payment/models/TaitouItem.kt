package cn.valrorio.payment.models

/**
 * An invoice title (buyer) the user keeps: company name, tax number and where the invoice goes.
 */
data class TaitouItem(
    val id: Long = 0L,
    val name: String = "",
    val taxNo: String = "",
    val email: String = "",
    val phone: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        name = data["name"].asText(),
        taxNo = data["taxNo"].asText(data["number"].asText(data["taxNumber"].asText())),
        email = data["email"].asText(),
        phone = data["phone"].asText(),
        rawData = data
    )
}
