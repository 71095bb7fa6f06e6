package cn.valrorio.book.pages.book.customer.customer.components.item

/** 利润显示数据 */
data class ProfitDisplayData(
    val show: Boolean,
    val colorRes: Int,
    val iconRes: Int,
    val iconClass: String,
    val money: CustomerMoney
)
