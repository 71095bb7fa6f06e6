package cn.valrorio.book.pages.book.customer.customer.components.item

/** 金额显示数据 */
data class MoneyDisplayData(
    val colorRes: Int,
    val iconRes: Int,
    val money: CustomerMoney
)
