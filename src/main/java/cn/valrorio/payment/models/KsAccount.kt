package cn.valrorio.payment.models

/**
 * A Kuaishou account bound for live streaming; status 0 is in review, 1 bound, 2 refused.
 */
data class KsAccount(
    val id: Long = 0,
    val ksName: String = "",
    val ksAccount: String = "",
    val fans: String = "",
    val img: String = "",
    val status: Int = -1,
    val statusName: String = "",
    val reason: String = "",
    val endTime: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        ksName = data["ksName"].asText(),
        ksAccount = data["ksAccount"].asText(),
        fans = data["fans"].asText(),
        img = data["img"].asText(),
        status = data["status"].asInt(-1),
        statusName = data["statusName"].asText(),
        reason = data["reason"].asText(),
        endTime = data["endTime"].asText(),
        rawData = data
    )

    /**
     * Unknown keys from rawData pass through; every typed field overwrites its raw entry.
     */
    fun toRouteMap(): Map<String, Any?> = rawData + mapOf(
        "id" to id,
        "ksName" to ksName,
        "ksAccount" to ksAccount,
        "fans" to fans,
        "img" to img,
        "status" to status,
        "statusName" to statusName,
        "reason" to reason,
        "endTime" to endTime
    )
}
