package cn.valrorio.book.pages.book.car.profit_details

/**
 * 收益详情页人员信息
 */
data class ProfitDetailsPersonInfo(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = ""
)
