/*
 * Models one account record read from an untyped map. The secondary constructor converts each
 * known key into a typed field, and toRouteMap merges those fields back over the kept raw map.
 */
package cn.valrorio.payment.models

data class DyAccount(
    val id: Long = 0,
    val type: Int = 0,
    val name: String = "",
    val idcard: String = "",
    val company: String = "",
    val companyNo: String = "",
    val account: String = "",
    val status: Int = -1,
    val statusName: String = "",
    val reason: String = "",
    val img: String = "",
    val endTime: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    /**
     * status is read with -1 passed to asInt, the same value as the property default. rawData
     * keeps every original entry, including keys not mapped here.
     */
    constructor(data: Map<String, Any?>) : this(
        id = data["id"].asLong(),
        type = data["type"].asInt(),
        name = data["name"].asText(),
        idcard = data["idcard"].asText(),
        company = data["company"].asText(),
        companyNo = data["companyNo"].asText(),
        account = data["account"].asText(),
        status = data["status"].asInt(-1),
        statusName = data["statusName"].asText(),
        reason = data["reason"].asText(),
        img = data["img"].asText(),
        endTime = data["endTime"].asText(),
        rawData = data
    )

    /**
     * Right-hand entries win under map addition, so each typed value replaces the raw entry of the
     * same key, while extra raw keys remain.
     */
    fun toRouteMap(): Map<String, Any?> = rawData + mapOf(
        "id" to id,
        "type" to type,
        "name" to name,
        "idcard" to idcard,
        "company" to company,
        "companyNo" to companyNo,
        "account" to account,
        "status" to status,
        "statusName" to statusName,
        "reason" to reason,
        "img" to img,
        "endTime" to endTime
    )
}
