/*
 * Holds the user, store, date range and type filters for a live statistics query.
 */
package cn.valrorio.shop.services

data class LiveStatisticsRequest(
    val userId: Long,
    val storeId: Long,
    val startDate: String = "",
    val endDate: String = "",
    val type: String = ""
) {
    /**
     * Empty default strings still go in as map entries.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "storeId" to storeId,
        "startDate" to startDate,
        "endDate" to endDate,
        "type" to type
    )
}
