package cn.valrorio.common.models

/**
 * Day counts are positive while a deadline is not yet passed and negative by the days overdue;
 * each value pairs with a show flag that decides display.
 */
data class TipsInfo(
    val salePeriod: Int = 0,//销售期限
    val showProcedureMat: Boolean = false,
    val compulsoryInsuranceOut: Int = 0,//交强险超出时间 大于0 未超出  小于0 超出天
    val showCompulsoryInsurance: Boolean = false,
    val showSalePeriod: Boolean = false,
    val procedureMat: Int = 0,//行驶证 大于0 未超出  小于0 超出天
    val commercialInsuranceOut: Int = 0,//商业险超出时间 大于0 未超出  小于0 超出天
    val compulsoryInsurance: Int = 0,//交强险到期 大于0 未超出  小于0 超出天
    val showCommercialInsurance: Boolean = false,
    val annualInspection: Int = 0,
    val commercialInsurance: Int = 0,//商业险到期 大于0 未超出  小于0 超出天
    val annualInspectionOut: Int = 0,
    val alarm: Int = 0,
    val showAnnualInspection: Boolean = false
)
