package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.cost

/**
 * 车辆成本金额
 *
 */
data class AmountName(
    val name: String = ""
)
