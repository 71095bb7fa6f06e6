/*
 * Holds one maintenance report; every field has a default, so an empty report can be built without
 * nulls.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

internal data class MaintainReport(
    val id: Long = 0,
    val brandName: String = "",
    val brandLogo: String = "",
    val vin: String = "",
    val price: Double = 0.0,
    val count: Int = 0,
    val date: String = "",
    val result: String = "",
    val orderId: String = "",
    val user: MaintainUser = MaintainUser(),
    val maintainRecord: DetailMaintainRecord = DetailMaintainRecord(),
    val maintainRecordTip: String = "",
    val reportUrl: String = "",
    val showMaintainRecord: Boolean = false,
    val baluyun: Boolean = false,
) {
    /**
     * Uses brand name, else VIN, else a fixed label; blank strings count as missing.
     */
    val title: String
        get() = brandName.ifBlank { vin }.ifBlank { "查询记录" }
}
