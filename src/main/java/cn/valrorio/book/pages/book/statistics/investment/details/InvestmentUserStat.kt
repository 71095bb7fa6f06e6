package cn.valrorio.book.pages.book.statistics.investment.details

/** 每个成员的金额汇总 */
internal data class InvestmentUserStat(
    /** 成员 userId */
    val userId: Long = 0L,
    /** 用户名称 */
    val name: String = "",
    val portrait: String = "",
    val money: Double = 0.0,
    val moneyStr: String = "0",
)
