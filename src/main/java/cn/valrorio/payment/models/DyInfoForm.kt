package cn.valrorio.payment.models

/**
 * The form that applies for (or edits, when id is set) a Douyin account; type 0 is a personal
 * account, any other a company one, which also carries its licence image (gcn).
 */
data class DyInfoForm(
    val id: Long = 0,
    val type: Int = 0,
    val name: String = "",
    val idcard: String = "",
    val company: String = "",
    val companyNo: String = "",
    val account: String = "",
    val img: String = "",
    val gcn: String = ""
) {
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        type = data["type"].asInt(),
        name = data["name"].asText(),
        idcard = data["idcard"].asText(),
        company = data["company"].asText(),
        companyNo = data["companyNo"].asText(),
        account = data["account"].asText(),
        img = data["img"].asText(),
        gcn = data["gcn"].asText()
    )

    fun toRequestMap(userId: Long): Map<String, Any> = linkedMapOf(
        "userId" to userId,
        "id" to id,
        "type" to type,
        "name" to name.trim(),
        "idcard" to idcard.trim(),
        "company" to company.trim(),
        "companyNo" to companyNo.trim(),
        "account" to account.trim(),
        "img" to img,
        "gcn" to gcn
    )
}
