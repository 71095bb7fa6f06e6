package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

// 和车统计
data class StatStatisticsHecheItem(
    // 头像
    val portrait: String = "",
    // 昵称
    val nickname: String = "",
    // userId
    val userId: Long = 0L,
    // 车辆数
    val count: String = "",
    val stockPerDay: String = "",
    // 总金额
    val allMoney: String = "",
    // 显示总利润
    val showAllProfit: Boolean = false,
    // 总利润
    val allProfitName: String = "",
    val allProfit: String = "",
    val showProfit: Boolean = false,
    val profitName: String = "",
    val profit: String = ""
)
