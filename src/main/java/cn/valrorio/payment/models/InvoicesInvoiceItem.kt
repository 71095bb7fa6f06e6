package cn.valrorio.payment.models

/**
 * One company on the invoicing service's list; status -1 not yet submitted, 0 in review, 1 opened
 * (days left of it), 2 refused (reason says why).
 */
data class InvoicesInvoiceItem(
    val id: Long = 0L,
    val status: Int = -1,
    val name: String = "",
    val taxNo: String = "",
    val days: Int = 0,
    val reason: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        status = data["status"].asInt(-1),
        name = data["name"].asText(),
        taxNo = data["taxNo"].asText(data["taxNumber"].asText()),
        days = data["days"].asInt(),
        reason = data["reason"].asText(),
        rawData = data
    )

    /**
     * Unknown keys from rawData pass through; every typed field overwrites its raw entry.
     */
    fun toRouteMap(): Map<String, Any?> = rawData + mapOf(
        "id" to id,
        "status" to status,
        "name" to name,
        "taxNo" to taxNo,
        "days" to days,
        "reason" to reason
    )
}
