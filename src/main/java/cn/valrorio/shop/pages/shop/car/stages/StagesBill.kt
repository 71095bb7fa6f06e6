/*
 * Immutable record of store, car, price and payment fields, each defaulted so StagesBill() gives a
 * bill with zero ids and mostly empty strings.
 */
package cn.valrorio.shop.pages.shop.car.stages

/**
 * showDownPayment and showMonthlyInstallment are text rather than Boolean, unlike showNewprice and
 * showZdj; they and stages default to non-empty strings.
 */
data class StagesBill(
    val sbId: Long = 0L,
    val storeId: Long = 0L,
    val carId: String = "",
    val billType: String = "",
    val carType: String = "",
    val truckType: String = "",
    val carSystem: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
    val firstLicenceDate: String = "",
    val shopPrice: String = "",
    val externalBiddingPrice: String = "",
    val priceType: String = "",
    val showDownPayment: String = "否",
    val firstPay: String = "",
    val stages: String = "三成",
    val showMonthlyInstallment: String = "否",
    val monthMoney: String = "",
    val month0: String = "",
    val month1: String = "",
    val month2: String = "",
    val month3: String = "",
    val showNewprice: Boolean = false,
    val showZdj: Boolean = false,
)
