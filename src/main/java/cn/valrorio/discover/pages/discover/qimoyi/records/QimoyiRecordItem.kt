/*
 * Pairs typed record fields with the raw source map, deriving a fallback key and a merged route
 * map.
 */
package cn.valrorio.discover.pages.discover.qimoyi.records

import cn.valrorio.discover.services.asString

internal data class QimoyiRecordItem(
    val id: String = "",
    val body: String = "",
    val totalFee: String = "0",
    val payTime: String = "",
    val logistics: QimoyiRecordsLogistics = QimoyiRecordsLogistics(),
    val rawData: Map<String, Any> = emptyMap(),
) {
    /**
     * Order: id, then rawData's orderNumber, then body plus payTime; e.g. blank id and
     * orderNumber, body "A", payTime "B" give "AB".
     */
    val stableKey: String get() = id.ifBlank { rawData["orderNumber"].asString().ifBlank { body + payTime } }

    /**
     * On key clashes the right map wins, so typed fields override same-named rawData entries;
     * logistics status likewise overrides its raw map.
     */
    fun toRouteMap(): Map<String, Any> = rawData + mapOf(
        "id" to id,
        "body" to body,
        "totalFee" to totalFee,
        "payTime" to payTime,
        "logistics" to (logistics.rawData + mapOf("status" to logistics.status)),
    )
}
