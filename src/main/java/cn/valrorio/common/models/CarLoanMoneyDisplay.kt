package cn.valrorio.common.models

/**
 * 金额展示对
 * @param name 该项名称
 * @param value 对应数值
 */
data class CarLoanMoneyDisplay(
    val name: String = "",
    val value: Double = 0.0
)
