/*
 * Holds the whole state of a car insurance screen as one immutable value, with a default for every
 * field, so an empty constructor gives a ready starting state and copy() gives updated ones.
 */
package cn.valrorio.discover.pages.discover.car_insurance

/**
 * The two totals start at 0 and are stored fields, not computed from the item amounts, so they
 * stay 0 until set explicitly. Of the three items, only trafficInsurance starts with its flag set
 * to true.
 */
data class InsuranceScreenState(
    val showNav: Boolean = false,
    val event: String = "",
    val car: InsuranceCarInfo = InsuranceCarInfo(),
    val trafficInsurance: InsuranceItemState = InsuranceItemState(950, "交强险", true),
    val carDue: InsuranceItemState = InsuranceItemState(850, "车船使用税", false),
    val commercialInsurance: InsuranceItemState = InsuranceItemState(850, "商业险", false),
    val passenger: Int = 1,
    val trafficInsuranceList: List<InsuranceImageOption> = defaultTrafficInsuranceList(),
    val thirdList: List<InsuranceImageOption> = defaultThirdList(),
    val carBodyList: List<InsuranceImageOption> = defaultCarBodyList(),
    val glassList: List<InsuranceImageOption> = defaultGlassList(),
    val insuranceList: List<InsuranceItemState> = defaultInsuranceList(),
    val replaceList: List<InsuranceItemState> = emptyList(),
    val insuranceMoney: Int = 0,
    val commercialTotal: Int = 0
)
