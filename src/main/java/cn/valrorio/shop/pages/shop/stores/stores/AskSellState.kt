/*
 * Holds the values of a car sell request form as one immutable record. Each String field starts
 * empty except sex, which starts as "男".
 */
package cn.valrorio.shop.pages.shop.stores.stores

/**
 * Being a data class, edits are made with copy, which keeps every other field. hadWx is a separate
 * flag from the wechat and wx strings.
 */
data class AskSellState(
    val carSystem: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = "",
    val carId: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
    val environmentalStandard: String = "",
    val driveMode: String = "",
    val zuoweishu: String = "",
    val firstLicenceDate: String = "",
    val vehicleMileage: String = "",
    val carColor: String = "",
    val licenseAttribution: String = "",
    val carLocation: String = "",
    val nickname: String = "",
    val sex: String = "男",
    val phone: String = "",
    val hadWx: Boolean = false,
    val wechat: String = "",
    val wx: String = "",
    val remarks: String = "",
)
