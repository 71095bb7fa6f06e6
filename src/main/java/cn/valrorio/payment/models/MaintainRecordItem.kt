/*
 * Reads one maintenance-history package from a server map, keeping the full map in rawData.
 */
package cn.valrorio.payment.models

/**
 * One maintenance-history package on offer.
 */
data class MaintainRecordItem(
    val maintainId: String = "",
    val maintainRecordId: String = "",
    val payId: String = "",
    val name: String = "",
    val count: Int = 0,
    val money: String = "",
    val rawData: Map<String, Any?> = emptyMap()
) {
    /**
     * Only maintainRecordId falls back to "pid"; maintainId has no fallback, and money has no
     * price field beside it.
     */
    constructor(data: Map<String, Any?>) : this(
        maintainId = data["maintainId"].asText(),
        maintainRecordId = data["maintainRecordId"].asText(data["pid"].asText()),
        payId = data["payId"].asText(),
        name = data["name"].asText(),
        count = data["count"].asInt(),
        money = data["money"].asText(),
        rawData = data
    )
}
