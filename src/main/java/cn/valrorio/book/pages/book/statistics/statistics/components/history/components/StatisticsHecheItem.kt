package cn.valrorio.book.pages.book.statistics.statistics.components.history.components

/**
 * 合车项
 */
data class StatisticsHecheItem(
    val portrait: String = "",                  // 头像
    val nickname: String = "",                  // 昵称
    val userId: Long = 0L,                      // 用户ID
    val count: String = "",                     // 合车数量
    val stockPerDay: String = "",               // 日均库存
    val allMoney: String = "",                  // 车款
    val showAllProfit: Boolean = false,         // 是否显示汇总利润
    val allProfitName: String = "",             // 汇总利润展示名称
    val allProfit: String = "",                 // 汇总利润
    val showProfit: Boolean = false,            // 是否显示利润
    val profitName: String = "",                // 利润展示名称
    val profit: String = ""                     // 利润
)
