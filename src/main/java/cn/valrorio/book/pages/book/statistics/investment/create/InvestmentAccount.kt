package cn.valrorio.book.pages.book.statistics.investment.create

/**
 * 投资款账单过程中用到的账户信息
 * 未传入时使用id=0和name=''的默认值
 */
data class InvestmentAccount(val id: Long = 0, val name: String = "")
