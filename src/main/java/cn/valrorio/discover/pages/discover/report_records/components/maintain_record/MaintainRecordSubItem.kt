/*
 * Holds one sub-entry with typed fields plus its raw source map, and rebuilds a flat map from
 * both, nesting the user as its own map.
 */
package cn.valrorio.discover.pages.discover.report_records.components.maintain_record

internal data class MaintainRecordSubItem(
    val id: String = "",
    val orderId: String = "",
    val priceText: String = "",
    val price: Double = 0.0,
    val count: Int = 0,
    val date: String = "",
    val result: String = "",
    val user: MaintainRecordUser = MaintainRecordUser(),
    val rawData: Map<String, Any?> = emptyMap()
) {
    /**
     * Blank ids and the literal "0" both count as no order. For example, "0" gives false and "12"
     * gives true.
     */
    val hasOrder: Boolean get() = orderId.isNotBlank() && orderId != "0"

    /**
     * Map addition keeps right-hand values, so these typed fields override same-named rawData
     * keys. When priceText is blank, price is written as price.toString(), for example "0.0".
     */
    fun toRouteMap(): Map<String, Any?> = rawData + mapOf(
        "id" to id,
        "orderId" to orderId,
        "price" to priceText.ifBlank { price.toString() },
        "count" to count,
        "date" to date,
        "result" to result,
        "user" to user.toRouteMap()
    )
}
