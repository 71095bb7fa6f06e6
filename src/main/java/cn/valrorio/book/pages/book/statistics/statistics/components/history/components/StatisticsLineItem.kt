package cn.valrorio.book.pages.book.statistics.statistics.components.history.components

/**
 * 流水项
 */
data class StatisticsLineItem(
    val name: String = "",                      // 名称
    val value: String = "",                     // 值

    val paid: String = "",                      // 已收
    val refund: String = "",                    // 退款
    val unpaid: String = "",                    // 待收
    val serviceCharge: String = ""              // 手续费
)
