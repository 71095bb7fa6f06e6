/*
 * Holds the company details of an invoicing-service application. The secondary constructor reads
 * them from a server map, and toApplyMap turns them back into the request body, adding the user's
 * id.
 */
package cn.valrorio.payment.models

/**
 * The company details the invoicing service is applied for with; the receiver fields are needed
 * only when invoices are issued through a UKey (isUk).
 */
data class InfoInvoiceInfo(
    val id: Long = 0L,
    val name: String = "",
    val taxNo: String = "",
    val bank: String = "",
    val bankNumber: String = "",
    val email: String = "",
    val province: String = "",
    val type: Int = 0,
    val phone: String = "",
    val isUk: Boolean = false,
    val contactName: String = "",
    val contactPhone: String = "",
    val address: String = ""
) {
    /**
     * taxNo falls back to "taxNumber". An absent or unreadable type gives 0, and isUk stays false
     * unless the map says otherwise.
     */
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        name = data["name"].asText(),
        taxNo = data["taxNo"].asText(data["taxNumber"].asText()),
        bank = data["bank"].asText(),
        bankNumber = data["bankNumber"].asText(),
        email = data["email"].asText(),
        province = data["province"].asText(),
        type = data["type"].asInt(),
        phone = data["phone"].asText(),
        isUk = data["isUk"].asBool(),
        contactName = data["contactName"].asText(),
        contactPhone = data["contactPhone"].asText(),
        address = data["address"].asText()
    )

    /**
     * Every text field except province is trimmed before sending, so a name with spaces around it
     * goes out without them. The linked map keeps the keys in this order, with userId first.
     */
    fun toApplyMap(userId: Long): Map<String, Any> = linkedMapOf(
        "userId" to userId,
        "id" to id,
        "name" to name.trim(),
        "taxNo" to taxNo.trim(),
        "bank" to bank.trim(),
        "bankNumber" to bankNumber.trim(),
        "email" to email.trim(),
        "province" to province,
        "type" to type,
        "phone" to phone.trim(),
        "isUk" to isUk,
        "contactName" to contactName.trim(),
        "contactPhone" to contactPhone.trim(),
        "address" to address.trim()
    )
}
