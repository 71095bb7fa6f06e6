/*
 * Holds one profit bill's summary as an immutable value: car details mostly as strings, a staff
 * price as a double, and nested money, person, portrait and setting objects for cost, sale, yingli
 * and allYeji.
 */
package cn.valrorio.book.pages.book.car.profit

/**
 * Every parameter has a default, so ProfitBillLite() builds an empty bill: zero id, prices and
 * hecheProfit, empty strings, saleStatus "库存", pig false, and freshly built default nested
 * objects.
 */
data class ProfitBillLite(
    val billId: Long = 0L,
    val carSystem: String = "",
    val billType: String = "",
    val firstLicenceDate: String = "",
    /** 交车时间 */
    val departureDate: String = "",
    val carType: String = "",
    val truckType: String = "",
    val seatCount: String = "",
    val headerPrice: String = "",
    val staffPrice: Double = 0.0,

    val saleStatus: String = "库存",
    val pig: Boolean = false,
    /** 合车后毛利 */
    val hecheProfit: Double = 0.0,

    val allCost: ProfitMoneyInfo = ProfitMoneyInfo(),
    val allSale: ProfitMoneyInfo = ProfitMoneyInfo(),
    /** 盈利 */
    val yingli: ProfitMoneyInfo = ProfitMoneyInfo(),
    val allYeji: ProfitMoneyInfo = ProfitMoneyInfo(),
    val getcarPersonInfo: ProfitSimplePerson = ProfitSimplePerson(),
    val salePersonInfo: ProfitSimplePerson = ProfitSimplePerson(),
    val portrait: ProfitPortraitLite = ProfitPortraitLite(),
    val profitSetting: ProfitSettingLite = ProfitSettingLite()
)
