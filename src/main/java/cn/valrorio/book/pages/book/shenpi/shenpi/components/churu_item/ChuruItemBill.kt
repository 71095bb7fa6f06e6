/*
 * Holds five string fields for a bill. Each defaults to empty, so ChuruItemBill() needs no
 * arguments.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_item

data class ChuruItemBill(
    val firstImg: String = "",
    val carSystem: String = "",
    val firstLicenceDate: String = "",
    val vehicleMileage: String = "",
    val carMotor: String = ""
)
