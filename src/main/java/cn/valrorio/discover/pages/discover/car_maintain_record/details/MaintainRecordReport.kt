/*
 * Holds one maintenance-record report; every field defaults to zero or empty.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.details

internal data class MaintainRecordReport(
    val id: Long = 0,
    val date: String = "",
    val orderId: String = "",
    val vin: String = "",
    val reportUrl: String = "",
    val token: String = "",
    val brandName: String = "",
    val configImg: String = "",
) {
    /**
     * Falls back from brandName to vin to a fixed label, skipping each one that is blank.
     */
    val title: String
        get() = brandName.ifBlank { vin }.ifBlank { "维保记录" }
}
