package cn.valrorio.book.pages.book.car.create.components

/**
 * 车辆记账统计区的显示与锁定状态。
 */
internal data class StatisticsState(
    val showDijia: Boolean,
    val showSaleMoney: Boolean,
    val lockCost: Boolean,
    val lockSale: Boolean,
    val realIncome: Boolean,
    val bookRole: String,
)
