package cn.valrorio.book.pages.book.car.profit_details

/**
 * 收益详情页业绩对象信息
 */
data class ProfitDetailsTargetInfo(
    val name: String = ""
)
