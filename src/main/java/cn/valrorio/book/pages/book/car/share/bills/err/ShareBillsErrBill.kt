/*
 * Holds one immutable bill row for the share-bills error page; ids default to 0 and text fields to
 * empty strings.
 */
package cn.valrorio.book.pages.book.car.share.bills.err

internal data class ShareBillsErrBill(
    val billId: Long = 0L,
    val firstLicenceDate: String = "",
    val carSystem: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
    val vehicleMileage: String = "",
    val carType: String = "",
    val externalBiddingPrice: String = "",
    val imgUrl: String = "",
)
