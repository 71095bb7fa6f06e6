/*
 * Holds one price bill's values as an immutable record: money amounts, dates and remarks are kept
 * as strings, type codes as integers, and display switches as booleans.
 */
package cn.valrorio.book.pages.book.car.price

/**
 * Every property has a default, so PriceBillData() builds an empty bill, and copy can replace
 * single fields. Equality compares all properties, including every remark and flag.
 */
internal data class PriceBillData(
    val billId: Long = 0,
    val billType: String = "",
    val firstLicenceDate: String = "",
    val departureDate: String = "",
    val carType: String = "",
    val truckType: String = "",
    val carSystem: String = "",
    val priceType: Int = 0,
    val hallPriceType: Int = 0,
    val externalBiddingPrice: String = "",
    val hallPrice: String = "",
    val staffMoney: String = "",
    val staffPrice: Int = 0,
    val staffSaleMoney: String = "",
    val floorPrice: String = "",
    val colleaguePrice: String = "",
    val wholesalePrice: String = "",
    val wholesaleDate: String = "",
    val staffRemarks: String = "",
    val storeRemarks: String = "",
    val colleagueRemarks: String = "",
    val wholesaleRemarks: String = "",
    val wholesaleTransfer: String = "",
    val showWholesaleCondition: Boolean = false,
    val showWholesaleMaintenance: Boolean = false,
    val maintenanceUrl: String = "",
    val claimSettlement: String = "",
    val batteryReport: String = "",
    val showColleagueMaintenance: Boolean = false,
)
