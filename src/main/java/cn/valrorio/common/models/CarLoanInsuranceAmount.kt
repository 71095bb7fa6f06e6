package cn.valrorio.common.models

/**
 * 车贷保险金额
 * @param name 名称
 * @param value 金额值
 */
data class CarLoanInsuranceAmount(
    var name: String = "",
    var value: Double = 0.0
)
