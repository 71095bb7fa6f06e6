/*
 * Holds one bill record as read-only values, with a default for every property, so an instance can
 * be built from no arguments.
 */
package cn.valrorio.book.pages.book.fapiao.details.components.bill

data class FapiaoBillInfo(
    val billId: Long = 0L,
    val billType: String = "",
    val saleStatus: String = "",
    val deleted: Boolean = false,
    val firstImg: String = "",
    val carVideo: String = "",
    val firstLicenceDate: String = "",
    val departureDate: String = "",
    val carType: String = "",
    val truckType: String = "",
    val carSystem: String = "",
    val date: String = ""
)
