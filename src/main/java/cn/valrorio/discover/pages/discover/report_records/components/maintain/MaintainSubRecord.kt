/*
 * Holds one maintenance sub-record and flattens it, with its nested user map, into a route map.
 * Typed fields are added after rawData, so they replace any rawData entries with the same keys.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain

data class MaintainSubRecord(
    val id: String = "",
    val orderId: String = "",
    val priceText: String = "",
    val price: Double = 0.0,
    val count: Int = 0,
    val date: String = "",
    val result: String = "",
    val user: MaintainUser = MaintainUser(),
    val rawData: Map<String, Any?> = emptyMap()
) {
    val hasOrder: Boolean
        get() = orderId.isNotBlank() && orderId != "0"

    /**
     * A blank priceText falls back to the numeric price, so 12.5 is sent as "12.5".
     */
    fun toRouteMap(): Map<String, Any?> = rawData + linkedMapOf(
        "id" to id,
        "orderId" to orderId,
        "price" to priceText.ifBlank { price.toString() },
        "count" to count,
        "date" to date,
        "result" to result,
        "user" to user.toRouteMap()
    )
}
