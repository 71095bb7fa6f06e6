/*
 * Reads an opened invoicing service from a server map through the secondary constructor, keeping
 * the whole map in rawData for keys that have no field of their own.
 */
package cn.valrorio.payment.models

/**
 * An opened invoicing service as its page shows it; type 0 is a small-scale taxpayer, any other a
 * general one.
 */
data class InvoiceInvoiceInfo(
    val id: Long = 0L,
    val orderId: Long = 0L,
    val status: Int = -1,
    val name: String = "",
    val taxNo: String = "",
    val email: String = "",
    val province: String = "",
    val type: Int = 0,
    val isUk: Boolean = false,
    val phone: String = "",
    val contactPhone: String = "",
    val contactName: String = "",
    val address: String = "",
    val endTime: String = "",
    val days: Int = 0,
    val rawData: Map<String, Any?> = emptyMap()
) {
    /**
     * An absent or unreadable status falls back to -1, not 0, so it stays apart from a real status
     * of 0. taxNo falls back to "taxNumber", and days and type default to 0.
     */
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        orderId = data["orderId"].asLong(),
        status = data["status"].asInt(-1),
        name = data["name"].asText(),
        taxNo = data["taxNo"].asText(data["taxNumber"].asText()),
        email = data["email"].asText(),
        province = data["province"].asText(),
        type = data["type"].asInt(),
        isUk = data["isUk"].asBool(),
        phone = data["phone"].asText(),
        contactPhone = data["contactPhone"].asText(),
        contactName = data["contactName"].asText(),
        address = data["address"].asText(),
        endTime = data["endTime"].asText(),
        days = data["days"].asInt(),
        rawData = data
    )
}
