/*
 * Holds one battery report record. Every field has a default, so a record can be built from
 * partial data, and rawData keeps the source map next to the typed fields.
 */
package cn.valrorio.discover.pages.discover.report_records.components.battery

data class BatteryReportItem(
    val id: String = "",
    val orderId: String = "",
    val brandLogo: String = "",
    val brand: String = "",
    val vin: String = "",
    val price: String = "",
    val count: Int = 0,
    val date: String = "",
    val result: String = "",
    val user: BatteryUser = BatteryUser(),
    val rawData: Map<String, Any?> = emptyMap()
) {
    /**
     * An orderId of "0" counts as no order, just like a blank one.
     */
    val hasOrder: Boolean get() = orderId.isNotBlank() && orderId != "0"
    /**
     * Falls back from id to orderId, then to vin, date and result joined together. A record with
     * blank id and orderId "A1" gets the key "A1".
     */
    val stableKey: String get() = id.ifBlank { orderId.ifBlank { vin + date + result } }
}
