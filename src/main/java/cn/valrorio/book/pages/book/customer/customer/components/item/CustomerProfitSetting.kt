package cn.valrorio.book.pages.book.customer.customer.components.item

/** 利润显示配置 */
data class CustomerProfitSetting(
    val showProfit: Boolean = false,
)
