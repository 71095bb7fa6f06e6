package cn.valrorio.book.pages.book.daily.create.components

/** 资金账户项 */
data class CostRefundDailyPayAccountItem(
    val id: Long = 0,
    val itemName: String = "",
    val balance: String = "",
)
