/*
 * Holds the bill fields of the invoice edit flow with empty defaults and flattens them into a
 * string-keyed map.
 */
package cn.valrorio.book.pages.book.fapiao.edit

/**
 * 编辑开票 - 票据信息 强类型模型（可扩展为动态 Map）
 */
internal data class EditBillInfo(
    val billId: Long = 0,
    val billType: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = "",
    val carId: String = "",
    val firstLicenceDate: String = "",
    val departureDate: String = "",
    val carType: String = "",
    val truckType: String = "",
    val carSystem: String = "",
    val carVIN: String = "",
    val licenseNumber: String = "",
    val raw: Map<String, Any> = emptyMap()
) {
    /**
     * A non-empty raw is returned unchanged and the typed fields are ignored; otherwise keys
     * mirror property names, so EditBillInfo(billId = 5) yields billId to 5 and empty strings for
     * the other eleven keys.
     */
    fun toRouteMap(): Map<String, Any> = if (raw.isNotEmpty()) raw else mapOf(
        "billId" to billId,
        "billType" to billType,
        "carBrandId" to carBrandId,
        "carSeriesId" to carSeriesId,
        "carId" to carId,
        "firstLicenceDate" to firstLicenceDate,
        "departureDate" to departureDate,
        "carType" to carType,
        "truckType" to truckType,
        "carSystem" to carSystem,
        "carVIN" to carVIN,
        "licenseNumber" to licenseNumber
    )
}
