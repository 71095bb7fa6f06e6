/*
 * Holds seven text fields for one entry, and each defaults to an empty string rather than null.
 */
package cn.valrorio.shop.pages.shop.car.share.err

internal data class ShareErrBill(
    val carImgFirst: String = "",
    val carSystem: String = "",
    val firstLicenceDate: String = "",
    val vehicleMileage: String = "",
    val location: String = "",
    val externalBiddingPrice: String = "",
    val floorPrice: String = ""
)
