/*
 * Holds one car's introduction record as plain fields. Every field has a default, zero for the two
 * ids and an empty string for the rest, so an instance can be built with no arguments and filled
 * by copy.
 */
package cn.valrorio.shop.pages.shop.car.introduce

data class IntroduceBill(
    val sbId: Long = 0,

    val storeId: Long = 0,
    val carId: String = "",
    val billType: String = "",
    val carType: String = "",
    val externalBiddingPrice: String = "",
    val carSystem: String = "",
    // 上牌日期
    val firstLicenceDate: String = "",
    // 发动机
    val carMotor: String = "",
    // 变速箱
    val carGearbox: String = "",
    // 行驶公里数
    val vehicleMileage: String = "",
    // 车身颜色
    val carColor: String = "",
    val carInfoType: String = "",
    // 补充说明
    val introduce: String = ""
)
