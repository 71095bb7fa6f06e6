/*
 * Holds a record package's bookId and count. If the map's bookId is missing or unreadable,
 * fallbackBookId is used.
 */
package cn.valrorio.payment.models

data class MaintainRecordPkg(
    val bookId: Long = 0L,
    val count: Int = 0,
    val rawData: Map<String, Any?> = emptyMap(),
) {
    constructor(data: Map<String, Any?>, fallbackBookId: Long = 0L) : this(
        bookId = data["bookId"].asLong(fallbackBookId),
        count = data["count"].asInt(),
        rawData = data,
    )
}
