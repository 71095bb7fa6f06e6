package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

// 单天统计
data class StatStatisticsDailyLineItem(
    // 时间
    val name: String = "", // 12:00
    // 金额
    val money: String = "", // 10000.08万
    val per: String = "", // 占比 13.8%
    val count: String = "", // 笔数 20
)
