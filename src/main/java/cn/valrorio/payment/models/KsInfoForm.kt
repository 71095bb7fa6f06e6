package cn.valrorio.payment.models

/**
 * The form that applies for (or edits, when id is set) a Kuaishou account: name, account, fan
 * count and a screenshot.
 */
data class KsInfoForm(
    val id: Long = 0,
    val ksName: String = "",
    val ksAccount: String = "",
    val fans: String = "",
    val img: String = ""
) {
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        ksName = data["ksName"].asText(),
        ksAccount = data["ksAccount"].asText(),
        fans = data["fans"].asText(),
        img = data["img"].asText()
    )

    fun toRequestMap(userId: Long): Map<String, Any> = linkedMapOf(
        "userId" to userId,
        "id" to id,
        "ksName" to ksName.trim(),
        "ksAccount" to ksAccount.trim(),
        "fans" to fans.trim(),
        "img" to img
    )
}
